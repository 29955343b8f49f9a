// Written to the Maven user home by the artifact cache CLI after each restore, where the build scan extension runs it
// as custom user data of every build. It hands the metrics of the latest restore to the build scan: a key with an
// empty value becomes a tag, any other key a custom value. The CLI fills in the path of the Maven user home below
// when it writes this script.
def metricsFile = new File('__M2_BASE_DIR__/.develocity/artifact-cache/restore/metrics.properties')
if (metricsFile.isFile()) {
    def metrics = new Properties()
    // The file is written with Properties.store, so it is read back with Properties.load.
    metricsFile.withInputStream { metrics.load(it) }
    metrics.each { name, value ->
        if (value.isEmpty()) {
            buildScan.tag(name)
        } else {
            buildScan.value(name, value)
        }
    }
}
