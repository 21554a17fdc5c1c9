// Android's build steps that Maven has no plugin for (run by gmavenplus in generate-sources):
// each AAR's classes.jar goes onto the class path, aapt links the app's and the AARs' resources
// into R and resources.ap_, and Robolectric is told where they lie.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def aars = new File(target, 'aars')
def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def assets = new File(base, 'src/main/assets')

def onClassPath = new DefaultArtifactHandler('aar')
onClassPath.addedToClasspath = true
def resDirs = []
def packages = new LinkedHashSet()
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aars, "${a.groupId}-${a.artifactId}")
    if (!dir.exists()) {
        ant.unzip(src: a.file, dest: dir)
        // aapt v1 does not know the <id name="x"/> short form
        new File(dir, 'res').with { it.exists() ? it : null }?.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            }
        }
    }
    a.artifactHandler = onClassPath
    a.file = new File(dir, 'classes.jar')
    def res = new File(dir, 'res')
    if (res.list()) resDirs << res
    packages << new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
}

rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
           '-M', manifest.path, '-I', project.properties['framework.res'],
           '-J', rDir.path, '-F', apk.path, '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-A', assets.path, '--extra-packages', packages.join(':')]
def proc = cmd.execute()
def out = new StringBuilder(), err = new StringBuilder()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) throw new IllegalStateException("aapt failed:\n$out\n$err")

['stubs', 'target/generated-sources/kapt/compile'].each { project.addCompileSourceRoot(new File(base, it).path) }
project.addCompileSourceRoot(rDir.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${apk.path}
android_merged_manifest=${manifest.path}
android_merged_assets=${assets.path}
android_custom_package=com.selrira.secovid
"""
