// Puts each AAR dependency's classes.jar on the class paths and compiles the app's and the
// libraries' resources with aapt into their R classes and one resource apk for Robolectric.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def out = new File(project.build.directory)
def aarDir = new File(out, 'aar')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
jarHandler.language = 'java'
def resDirs = []
def packages = ['com.soltazo.design', 'co.soltazo.id.compose'] as LinkedHashSet

project.artifacts.findAll { it.file?.name?.endsWith('.aar') }.each { a ->
    def dir = new File(aarDir, "${a.groupId}_${a.artifactId}_${a.version}")
    if (!dir.exists()) ant.unzip(src: a.file, dest: dir)
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) ant.jar(destfile: classes, whenmanifestonly: 'create')
    a.file = classes
    a.artifactHandler = jarHandler
    if (a.scope == 'runtime') a.scope = 'compile'
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) {
        // Debian's aapt predates some attributes the libraries use and the <id> tag: drop or rewrite those.
        res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml')) {
                def text = f.text
                def kept = text.readLines().findAll { !(it =~ /android:(lStar|fontVariationSettings|fontProviderSystemFontFamily)/) }.join('\n')
                        .replaceAll(/<id name=/, '<item type="id" name=')
                if (kept != text) f.text = kept
            }
        }
        resDirs << res
        def m = new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
        if (m.find()) packages << m.group(1)
    }
}

def gen = new File(out, 'generated-sources/r')
def tmp = new File(out, 'r-all')
ant.delete(dir: tmp)
tmp.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', tmp.path,
        '-F', new File(out, 'resources.ap_').path, '--extra-packages', packages.join(':')]
def p = cmd.execute()
def err = new StringBuffer()
p.consumeProcessOutput(new StringBuffer(), err)
if (p.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)
ant.delete(dir: gen)
ant.copy(todir: gen) { fileset(dir: tmp) { exclude(name: 'com/soltazo/loomwing/R.java') } }
// javac compiles the generated R classes too.
project.addCompileSourceRoot(gen.path)

def cfg = new File(out, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${new File(out, 'resources.ap_').path}
android_custom_package=com.soltazo.loomwing
"""
