// Maven puts no AAR on a classpath: this swaps each resolved AAR for its classes.jar and, for the
// tests, compiles an R class per AAR package (ids unique across libraries) into target/test-classes.
import java.util.zip.ZipFile
import javax.tools.ToolProvider

def target = new File(project.build.directory)
def jarsDir = new File(target, "aar-classes")
def rSrc = new File(target, "generated-test-sources/aar-r")
jarsDir.mkdirs()
def jarHandler = session.container.lookup(org.apache.maven.artifact.handler.ArtifactHandler, "jar")
def resources = [:]   // package -> list of R.txt lines

project.artifacts.findAll { it.type == "aar" }.each { a ->
    def aar = a.file
    def jar = new File(jarsDir, "${a.groupId}-${a.artifactId}-${a.version}.jar")
    new ZipFile(aar).withCloseable { zip ->
        if (!jar.exists()) {
            def classes = zip.getEntry("classes.jar")
            jar.withOutputStream { out ->
                if (classes) out << zip.getInputStream(classes)
                else new java.util.jar.JarOutputStream(out).close()
            }
        }
        def manifest = zip.getEntry("AndroidManifest.xml")
        def rtxt = zip.getEntry("R.txt")
        if (manifest && rtxt) {
            def pkg = (zip.getInputStream(manifest).text =~ /package="([^"]+)"/)
            if (pkg.find()) resources[pkg.group(1)] = zip.getInputStream(rtxt).readLines()
        }
    }
    a.file = jar
    a.artifactHandler = jarHandler
}

// One id per (type, name) across all libraries: 0x7fTTNNNN.
def ids = [:]
def typeIndex = [:]
def typeCount = [:]
def idFor = { String type, String name ->
    ids.computeIfAbsent("$type/$name") {
        int t = typeIndex.computeIfAbsent(type) { typeIndex.size() + 1 }
        typeCount[type] = (typeCount[type] ?: 0) + 1
        0x7f000000 | (t << 16) | typeCount[type]
    }
}
def classes = []
resources.each { pkg, lines ->
    def byType = new TreeMap<String, List<String>>()
    def arrays = [:]   // styleable -> [attr name by index]
    lines.each { line ->
        def p = line.trim().split(/\s+/, 4)
        if (p.length < 4) return
        if (p[0] == "int[]") { arrays[p[2]] = [] ; return }
        if (p[1] == "styleable") return
        byType.computeIfAbsent(p[1]) { [] } << "    public static final int ${p[2]} = ${idFor(p[1], p[2])};"
    }
    lines.each { line ->
        def p = line.trim().split(/\s+/, 4)
        if (p.length == 4 && p[0] == "int" && p[1] == "styleable") {
            def parent = arrays.keySet().findAll { p[2].startsWith(it + "_") }.max { it.length() }
            if (parent) arrays[parent] << p[2].substring(parent.length() + 1)
        }
    }
    def styleables = []
    arrays.each { name, attrs ->
        def sorted = attrs.collect { [it, it.startsWith("android_") ? 0x01010000 | (it.hashCode() & 0xffff) : idFor("attr", it)] }
            .sort { it[1] }
        styleables << "    public static final int[] $name = { ${sorted.collect { it[1] }.join(', ')} };"
        sorted.eachWithIndex { e, i -> styleables << "    public static final int ${name}_${e[0]} = $i;" }
    }
    if (styleables) byType["styleable"] = styleables
    def file = new File(rSrc, pkg.replace('.', '/') + "/R.java")
    file.parentFile.mkdirs()
    file.text = "package $pkg;\npublic final class R {\n" + byType.collect { type, fields ->
        "  public static final class $type {\n${fields.join('\n')}\n  }\n"
    }.join() + "}\n"
    classes << file
}
def out = new File(target, "test-classes")
out.mkdirs()
if (classes && ToolProvider.systemJavaCompiler.run(null, null, null,
        (["-nowarn", "-d", out.path] + classes*.path) as String[]) != 0) {
    throw new IllegalStateException("R classes of the AARs did not compile")
}
