/*
 * Works through the AAR files in name order: each archive's jars are unpacked into the classes
 * directory by unjar, its manifest gives the library package, and each res/ entry that keep
 * accepts is copied, with XML going through rewrite. inlineMacros runs only after every archive is
 * extracted, since a macro used in one library can be defined in another. The test manifest is
 * then written and aapt compiles all res directories. Finally the apk and manifest paths go into
 * test_config.properties under the classes directory.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step of the deps module (Maven cannot put an AAR on a class path or unpack one):
 * extracts each AAR's classes into the module's classes, rewrites its res/ so that Debian's aapt (v1)
 * reads it, compiles kit's res with them into one resources apk (writing R for kit and each library)
 * and points Robolectric at that apk and the manifest.
 * Args: aarDir classesDir workDir kitRes kitManifest rJavaDir framework-res.apk
 */
public class Aars {
    static final String TEST_PACKAGE = "kit.test";

    public static void main(String[] a) throws Exception {
        Path aars = Paths.get(a[0]), classes = Paths.get(a[1]), work = Paths.get(a[2]);
        Path kitRes = Paths.get(a[3]), manifest = Paths.get(a[4]), rJava = Paths.get(a[5]);
        Path apk = work.resolve("resources.apk");
        // Only the apk's time is compared, so the outputs in classesDir and rJavaDir are not
        // checked.
        if (upToDate(apk, aars, kitRes, manifest)) return;
        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        List<Path> files = new ArrayList<>();
        // Sorting fixes the order of the -S directories and of --extra-packages. It also means
        // that when a class file appears in two archives, the copy from the archive last in name
        // order is the one kept.
        try (var s = Files.list(aars)) { s.sorted().forEach(files::add); }
        for (Path aar : files) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = work.resolve("res").resolve(name);
            boolean hasRes = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The first package attribute wins; with none, pkg stays null and the
                        // library gets no R of its own.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.startsWith("res/") && !e.isDirectory() && keep(n)) {
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        if (n.endsWith(".xml")) Files.writeString(out, rewrite(n, read(zip.getInputStream(e))));
                        else Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                        hasRes = true;
                    }
                }
            }
            // An archive whose res/ was empty or entirely filtered out adds neither an -S
            // directory nor a package, and a package shared by two archives is passed once.
            if (hasRes) {
                resDirs.add(res.toString());
                if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
            }
        }
        inlineMacros(resDirs);
        // A library manifest has no package (Gradle's namespace is kit); aapt and Robolectric need one.
        String m = Files.readString(manifest).replaceFirst("<manifest ", "<manifest package=\"" + TEST_PACKAGE + "\" ")
                .replace("${applicationId}", TEST_PACKAGE);
        Path testManifest = work.resolve("AndroidManifest.xml");
        Files.writeString(testManifest, m);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "--custom-package", "kit", "-M", testManifest.toString(), "-S", kitRes.toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // --extra-packages writes an R for each library package as well as for kit, and -I links
        // against the framework-res apk given as the seventh argument.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-I", a[6],
                "-J", rJava.toString(), "-F", apk.toString()));
        Files.createDirectories(rJava);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Robolectric reads this file from the class path; absolute paths keep it valid whatever
        // the working directory.
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + testManifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=kit\n");
    }

    /** Nothing to do when the apk is newer than every input. */
    static boolean upToDate(Path apk, Path... inputs) throws IOException {
        if (!Files.exists(apk)) return false;
        long built = Files.getLastModifiedTime(apk).toMillis();
        for (Path in : inputs) {
            if (!Files.exists(in)) continue;
            try (var s = Files.walk(in)) {
                // Any file or directory under an input that is newer than the apk forces a
                // rebuild: with the apk at time 100, a res file touched at 150 makes this return
                // false.
                if (s.anyMatch(f -> f.toFile().lastModified() > built)) return false;
            }
        }
        return true;
    }

    /** aapt v1 knows the qualifiers of Android 10 at most. */
    static boolean keep(String n) {
        Matcher m = Pattern.compile("-v(\\d+)/").matcher(n);
        // Only the first -vN qualifier counts: res/values-v31/values.xml is dropped, while
        // res/drawable-v21/a.xml and res/layout/a.xml are kept.
        return !m.find() || Integer.parseInt(m.group(1)) <= 29;
    }

    static String rewrite(String n, String x) {
        x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        x = x.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        x = x.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        if (x.contains("<declare-styleable")) {
            x = x.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        }
        if (n.startsWith("res/layout")) x = x.replace("\"@id/", "\"@+id/");
        return x;
    }

    /** Material declares values with <macro>; aapt v1 has no macros, so each use gets its value. */
    static void inlineMacros(List<String> resDirs) throws IOException {
        // Filled from every file before any use is replaced; a later definition of a name
        // overwrites an earlier one.
        Map<String, String> macros = new HashMap<>();
        Pattern def = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> xmls = new ArrayList<>();
        for (String r : resDirs) try (var s = Files.walk(Paths.get(r))) {
            s.filter(f -> f.toString().endsWith(".xml")).forEach(xmls::add);
        }
        for (Path f : xmls) {
            String x = Files.readString(f);
            if (!x.contains("<macro")) continue;
            Matcher m = def.matcher(x);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            Files.writeString(f, m.replaceAll(""));
        }
        for (Path f : xmls) {
            String x = Files.readString(f);
            if (!x.contains("@macro/")) continue;
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(x);
            StringBuilder b = new StringBuilder();
            while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(macros.get(m.group(1))));
            m.appendTail(b);
            Files.writeString(f, b.toString());
        }
    }

    static void unjar(InputStream in, Path to) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // Directories, module descriptors, jar manifests and signature files are skipped, so
            // no jar's manifest or signature lands in the merged directory.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.matches("META-INF/(MANIFEST.MF|.*\\.(SF|RSA|DSA))")) continue;
            Path out = to.resolve(n);
            Files.createDirectories(out.getParent());
            // Copies just the current entry; a file already written by an earlier jar is replaced.
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }
}
