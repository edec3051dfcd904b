// Build step run by Maven (exec-maven-plugin, generate-sources): the part of an Android build that Maven lacks.
// Unpacks the AARs' classes, rewrites the libraries' res/ into XML that Debian's aapt v1 reads, runs aapt on the
// app's and the libraries' resources, writes the R classes of the libraries and points Robolectric at the result.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The static state is shared across steps, so order matters: main sets target and base and fills
 * frameworkAttrs before any AAR is unpacked, rewriteValues adds to localAttrs while unpacking, and
 * writePlaceholders reads localAttrs only after all AARs are done.
 */
public class AndroidBuild {
    /**
     * The same apk is dumped for attribute names and passed to aapt package with -I.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static Path target, base;
    /**
     * An android: attribute survives the rewriting only if its name is in this set.
     */
    static Set<String> frameworkAttrs = new HashSet<>();
    static Set<String> localAttrs = new TreeSet<>();   // android: attributes of newer APIs, kept as android_X

    public static void main(String[] args) throws Exception {
        // args[0] is the build output folder, and its parent is the project root that holds
        // src/main.
        target = Paths.get(args[0]).toAbsolutePath();
        base = target.getParent();
        // The dump is only parsed, not echoed; a line with "android:attr/textColor" adds
        // textColor.
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(run(false, "aapt", "dump", "resources", FRAMEWORK));
        while (m.find()) frameworkAttrs.add(m.group(1));

        // Each list file holds paths joined by the platform path separator.
        List<String> compileAars = readList("aars-compile.txt"), testAars = readList("aars-test.txt");
        // An AAR in both lists is unpacked once, into the main classes folder only.
        testAars.removeAll(compileAars);
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Map<String, List<String>> libSymbols = new TreeMap<>();   // package -> lines of the AAR's R.txt
        List<String> resDirs = new ArrayList<>();
        for (String aar : compileAars) {
            // For example, core-1.0.aar unpacks its res under aar-res/core-1.0.
            String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
            Path res = target.resolve("aar-res").resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                unpackJars(zip, classes);
                // Only an AAR with at least one kept res file becomes a -S folder for aapt.
                if (unpackRes(zip, res)) resDirs.add(res.resolve("res").toString());
                ZipEntry rtxt = zip.getEntry("R.txt"), manifest = zip.getEntry("AndroidManifest.xml");
                // Without R.txt or a manifest no R class is written, but the classes and res are
                // already unpacked.
                if (rtxt == null || manifest == null) continue;
                Matcher p = Pattern.compile("package=\"([^\"]+)\"").matcher(text(zip, manifest));
                if (!p.find()) continue;
                // AARs that declare the same package share one line list; writeR drops the
                // repeated symbols.
                libSymbols.computeIfAbsent(p.group(1), k -> new ArrayList<>()).addAll(Arrays.asList(text(zip, rtxt).split("\n")));
            }
        }
        // Test-only AARs give classes only; their resources are neither compiled nor given R
        // classes.
        for (String aar : testAars) try (ZipFile zip = new ZipFile(aar)) { unpackJars(zip, testClasses); }

        // the attributes of newer APIs and the symbols found only in folders aapt leaves out get plain placeholders
        Path extra = target.resolve("aar-res/placeholders/res/values");
        Files.createDirectories(extra);
        // The first pass defines just the android_X attributes, so the rewritten
        // declare-styleables resolve.
        writePlaceholders(extra.resolve("placeholders.xml"), Collections.emptyMap());
        Map<String, String> ids = aapt(resDirs);
        Map<String, Set<String>> missing = new TreeMap<>();
        for (List<String> lines : libSymbols.values())
            for (String line : lines) {
                // A line such as "int color primary 0x7f050012" gives type color and name primary;
                // styleable lines are skipped, and any symbol the app build lacks is gathered.
                String[] f = line.trim().split(" ");
                if (f.length >= 4 && !f[1].equals("styleable") && !ids.containsKey(f[1] + " " + f[2]))
                    missing.computeIfAbsent(f[1], k -> new TreeSet<>()).add(f[2]);
            }
        // A second aapt run happens only when something is missing, so the placeholders get real
        // ids.
        if (!missing.isEmpty()) {
            writePlaceholders(extra.resolve("placeholders.xml"), missing);
            ids = aapt(resDirs);
        }

        Path gen = target.resolve("generated-sources/r");
        // Each library R takes its values from the app build, so its constants match the packaged
        // apk.
        for (Map.Entry<String, List<String>> lib : libSymbols.entrySet()) writeR(gen, lib.getKey(), lib.getValue(), ids);

        // This is written last, after aapt has produced the apk it names.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_resource_apk=" + target.resolve("posterminal.apk"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_custom_package=au.com.lanvidex.posterminal"));
    }

    static List<String> readList(String file) throws IOException {
        // An empty or blank file gives an empty list instead of a single empty path.
        String s = new String(Files.readAllBytes(target.resolve(file)), StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(File.pathSeparator)));
    }

    static String text(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static void unpackJars(ZipFile aar, Path into) throws IOException {
        for (ZipEntry e : Collections.list(aar.entries())) {
            String n = e.getName();
            if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar"))) continue;
            try (ZipInputStream jar = new ZipInputStream(aar.getInputStream(e))) {
                // Files.copy reads the stream only up to the end of the current jar entry.
                for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                    if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF")) continue;
                    Path out = into.resolve(c.getName());
                    Files.createDirectories(out.getParent());
                    Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // copies res/ of an AAR, rewritten for aapt v1; folders of API 30 and up are left out
    static boolean unpackRes(ZipFile aar, Path into) throws Exception {
        // Macros from all values files are gathered first, so a macro applies to every XML file
        // whatever the entry order.
        Map<String, String> macros = new HashMap<>();
        List<ZipEntry> files = new ArrayList<>();
        for (ZipEntry e : Collections.list(aar.entries())) {
            // The qualifier -vN decides: res/values-v31/ gives 31 and is skipped, while
            // res/drawable-hdpi-v4/ is kept.
            Matcher v = Pattern.compile("^res/[^/]*-v(\\d+)[^/]*/").matcher(e.getName());
            if (e.isDirectory() || !e.getName().startsWith("res/") || (v.find() && Integer.parseInt(v.group(1)) > 29)) continue;
            files.add(e);
            if (e.getName().startsWith("res/values")) {
                Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(text(aar, e));
                while (m.find()) macros.put(m.group(1), m.group(2));
            }
        }
        for (ZipEntry e : files) {
            Path out = into.resolve(e.getName());
            Files.createDirectories(out.getParent());
            if (!e.getName().endsWith(".xml")) {
                try (InputStream in = aar.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                continue;
            }
            String s = text(aar, e);
            // This is plain text substitution: "@macro/name" becomes the body of that macro.
            for (Map.Entry<String, String> macro : macros.entrySet()) s = s.replace("@macro/" + macro.getKey(), macro.getValue());
            if (e.getName().startsWith("res/values")) s = rewriteValues(s);
            else {
                s = dropNewAttributes(s);
                // @+id lets aapt create an id that a layout only references and no values file
                // declares.
                if (e.getName().startsWith("res/layout")) s = s.replace("\"@id/", "\"@+id/");
            }
            Files.write(out, s.getBytes(StandardCharsets.UTF_8));
            // Only files that still hold inline resources are reparsed, from the text just
            // written.
            if (s.contains("<aapt:attr")) extractInline(out);
        }
        // False means the AAR has no kept res, so no -S folder is added for it.
        return !files.isEmpty();
    }

    static String rewriteValues(String s) {
        // The macro definitions were already substituted, so they are removed.
        s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        // Both <id name="x"/> and <id name="x"></id> become an item of type id.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>");
        // A percent dimen such as <dimen name="w">50%</dimen> becomes an item with format
        // fraction.
        s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        // inside declare-styleable an android: attribute is only named; one of a newer API becomes a local attr
        StringBuffer sb = new StringBuffer();
        // With DOTALL and a lazy match, each styleable block is handled on its own, even across
        // many lines.
        Matcher m = Pattern.compile("<declare-styleable.*?</declare-styleable>", Pattern.DOTALL).matcher(s);
        while (m.find()) {
            StringBuffer st = new StringBuffer();
            // Each android: attr in the block, self-closing or with enum or flag children, becomes
            // a bare reference; an unknown android:foo becomes android_foo and is recorded.
            Matcher a = Pattern.compile("<attr [^>]*?name=\"android:(\\w+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL).matcher(m.group());
            while (a.find()) {
                String n = a.group(1);
                if (!frameworkAttrs.contains(n)) localAttrs.add(n);
                a.appendReplacement(st, frameworkAttrs.contains(n) ? "<attr name=\"android:" + n + "\"/>" : "<attr name=\"android_" + n + "\"/>");
            }
            a.appendTail(st);
            // quoteReplacement keeps any $ or \ in the rebuilt block literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(st.toString()));
        }
        m.appendTail(sb);
        // style items of attributes that the API 29 framework lacks are dropped
        sb = replaceNew(sb.toString(), "<item name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)");
        return sb.toString();
    }

    static String dropNewAttributes(String s) {
        // This removes the whole attribute with its leading whitespace, such as `
        // android:foo="x"`, when foo is not a framework attribute.
        return replaceNew(s, "\\s+android:(\\w+)=\"[^\"]*\"").toString();
    }

    static StringBuffer replaceNew(String s, String regex) {
        StringBuffer sb = new StringBuffer();
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(s);
        while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        return sb;
    }

    // moves each inline <aapt:attr> resource into a file of its own and references it
    static void extractInline(Path file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // getElementsByTagNameNS finds the aapt elements only when namespaces are parsed.
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(file.toFile());
        NodeList list = doc.getElementsByTagNameNS("http://schemas.android.com/aapt", "attr");
        String name = file.getFileName().toString().replace(".xml", "");
        // For res/drawable/x.xml this is the res folder itself.
        Path res = file.getParent().getParent();
        // The list is live and nodes get removed, so the loop runs backwards; a nested aapt:attr
        // comes later in document order, so it is extracted before its outer one is copied.
        for (int i = list.getLength() - 1; i >= 0; i--) {
            Element attr = (Element) list.item(i);
            Element inner = null;
            // The last element child is taken as the inline resource.
            for (Node n = attr.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) inner = (Element) n;
            String tag = inner.getTagName();
            // The root tag picks the folder: animator tags go to animator, *Interpolator goes to
            // interpolator, and anything else, such as vector, goes to drawable.
            String dir = tag.equals("objectAnimator") || tag.equals("set") || tag.equals("animator") || tag.equals("propertyValuesHolder") ? "animator"
                    : tag.endsWith("Interpolator") ? "interpolator" : "drawable";
            // The index keeps names unique within a file, so avd.xml gives avd_inline0,
            // avd_inline1.
            String newName = name + "_inline" + i;
            Document part = f.newDocumentBuilder().newDocument();
            Element root = (Element) part.importNode(inner, true);
            // The new root declares the android prefix, so the written file binds its android:
            // attributes.
            root.setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android");
            part.appendChild(root);
            Files.createDirectories(res.resolve(dir));
            write(part, res.resolve(dir).resolve(newName + ".xml"));
            ((Element) attr.getParentNode()).setAttribute(attr.getAttribute("name"), "@" + dir + "/" + newName);
            attr.getParentNode().removeChild(attr);
        }
        // The original file is overwritten with the references in place of the inline resources.
        write(doc, file);
    }

    static void write(Document doc, Path file) throws Exception {
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(doc), new StreamResult(file.toFile()));
    }

    /**
     * Each call rewrites the whole file, always with the android_X attributes from localAttrs.
     */
    static void writePlaceholders(Path file, Map<String, Set<String>> missing) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // The broad format lets any value a library style assigns to the attribute compile.
        for (String a : localAttrs) sb.append("  <attr name=\"android_").append(a).append("\" format=\"reference|color|float|dimension|integer|string|boolean\"/>\n");
        for (Map.Entry<String, Set<String>> type : missing.entrySet())
            for (String n : type.getValue()) {
                String t = type.getKey();
                switch (t) {
                    case "attr": sb.append("  <attr name=\"" + n + "\" format=\"reference|color|float|dimension|integer|string|boolean\"/>\n"); break;
                    case "style": sb.append("  <style name=\"" + n + "\"/>\n"); break;
                    case "id": sb.append("  <item type=\"id\" name=\"" + n + "\"/>\n"); break;
                    // Color and drawable placeholders both get the same grey color value.
                    case "color": case "drawable": sb.append("  <item type=\"" + t + "\" name=\"" + n + "\">#ff9e9e9e</item>\n"); break;
                    case "dimen": sb.append("  <dimen name=\"" + n + "\">0dp</dimen>\n"); break;
                    case "bool": sb.append("  <bool name=\"" + n + "\">false</bool>\n"); break;
                    case "integer": sb.append("  <integer name=\"" + n + "\">0</integer>\n"); break;
                    case "string": sb.append("  <string name=\"" + n + "\"></string>\n"); break;
                    // Other types are only reported, so those symbols keep the library's own value
                    // in writeR.
                    default: System.err.println("no placeholder for " + t + "/" + n);
                }
            }
        Files.write(file, (sb + "</resources>\n").getBytes(StandardCharsets.UTF_8));
    }

    // runs aapt on the app's res (first) and the libraries' res; returns "type name" -> value of R.txt
    static Map<String, String> aapt(List<String> resDirs) throws Exception {
        // aapt writes the app's R.java under gen with -J, and writeR later adds the libraries' R
        // classes there.
        Path gen = target.resolve("generated-sources/r"), symbols = target.resolve("aapt");
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay", "--max-res-version", "29",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString(), "-S", target.resolve("aar-res/placeholders/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        cmd.addAll(Arrays.asList("-J", gen.toString(), "--output-text-symbols", symbols.toString(), "-F", target.resolve("posterminal.apk").toString()));
        // Echoing puts aapt warnings in the build log, and a failure throws with its output.
        run(true, cmd.toArray(new String[0]));
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // The limit of four keeps a styleable array value such as "{ 0x1, 0x2 }" whole; keys
            // look like "color primary".
            String[] f = line.split(" ", 4);
            ids.put(f[1] + " " + f[2], f[3]);
        }
        return ids;
    }

    static void writeR(Path gen, String pkg, List<String> lines, Map<String, String> ids) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        for (String line : lines) {
            String[] f = line.trim().split(" ", 4);
            // Blank lines are skipped, and the first line wins for a symbol repeated in merged
            // R.txt files.
            if (f.length < 4 || !seen.add(f[1] + " " + f[2])) continue;
            // The app build's value is used when it exists; otherwise the library's own value is
            // kept.
            String value = ids.getOrDefault(f[1] + " " + f[2], f[3]);
            // "int color primary 0x7f050012" becomes "public static int primary = 0x7f050012;"
            // inside class color.
            types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static ").append(f[0]).append(" ")
                    .append(f[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            sb.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        // A package a.b is written to a/b/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.write(out, (sb + "}\n").getBytes(StandardCharsets.UTF_8));
    }

    static String run(boolean echo, String... cmd) throws Exception {
        // stderr is merged and fully read before waitFor, so one read drains all output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit throws with the command and its output.
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + out);
        if (echo && !out.isBlank()) System.out.println(out);
        return out;
    }
}
