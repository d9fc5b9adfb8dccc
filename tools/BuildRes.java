/*
 * Dumps the framework's resource names with aapt, turns the committed R.java ids into public
 * declarations so aapt hands the app those same ids, patches and copies each library's res, and
 * runs a single aapt package over all of it. After that run it compares aapt's app R against the
 * committed ids and deletes it, puts back styleable fields the patching removed from each library
 * R class, and writes the Robolectric config. The name set fw, holding "type/name" keys, is shared
 * by the manifest filter and copyPatched to decide which android: attributes and references
 * survive. Every error goes through fail, which ends the process with status 1.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds the resources APK that Robolectric loads, and the R classes of the AAR libraries,
 * with Debian's aapt (packages aapt + android-framework-res, Android 10 / API 29).
 *
 * Usage: java tools/BuildRes.java BASEDIR BUILD_DIR
 *   in : BASEDIR/src/main/java/<app package>/R.java   (committed; its ids are pinned via public.xml;
 *                                                      -Dapp.r=... to point elsewhere)
 *        BASEDIR/src/main/res (-Dapp.res=...), BASEDIR/src/main/AndroidManifest.xml, BASEDIR/src/main/assets
 *        (all optional; without res/ the app ids are not pinned)
 *        BUILD_DIR/aar/main/<aar>/{res,AndroidManifest.xml,R.txt}   (from UnpackAars)
 *   out: BUILD_DIR/aapt/resources.apk
 *        BUILD_DIR/generated-sources/aapt/**&#47;R.java       (library R classes; the app's own R is not emitted)
 *        BUILD_DIR/test-classes/com/android/tools/test_config.properties
 *
 * aapt 1 (API 29 framework) does not accept everything in current AARs, so library res is patched:
 *  - <id name="x"/> becomes <item type="id" name="x"/>;
 *  - res dirs qualified -vNN with NN > 29 are dropped;
 *  - <attr name="android:x"/> / <item name="android:x"> / items referring to @android:.../?android:...
 *    that API 29 does not define are dropped; the R.styleable index fields this removes (e.g.
 *    ColorStateListItem_android_lStar) are put back as aliases of the same-named non-android attr.
 */
public class BuildRes {
    /**
     * Compared only with -vNN directory qualifiers and quoted in restored field comments; which
     * names exist comes from dumping the FRAMEWORK apk, so the two must describe the same API
     * level.
     */
    static final int FRAMEWORK_API = Integer.getInteger("framework.api", 29);
    static final String FRAMEWORK = System.getProperty("framework.res",
            "/usr/share/android-framework-res/framework-res.apk");
    static final String AAPT = System.getProperty("aapt", "aapt");
    static final String APP_R = System.getProperty("app.r",
            "src/main/java/com/example/hbanddiagnostic/R.java,src/main/java/io/runtime/mcumgr/ble/R.java");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath(), build = Path.of(args[1]).toAbsolutePath();
        Path work = build.resolve("aapt"), gen = build.resolve("generated-sources/aapt");
        // Both output trees are wiped first so R.java files or patched res from a previous run,
        // such as those of an AAR no longer unpacked, cannot survive into this build.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(work);
        Files.createDirectories(gen);
        if (!Files.exists(Path.of(FRAMEWORK))) {
            fail("no " + FRAMEWORK + ": apt-get install aapt android-framework-res");
        }

        // --- framework names known to aapt (API 29)
        Set<String> fw = new TreeSet<>();
        // aapt prints lines like "spec resource 0x... android:attr/textColor"; group 1 keeps
        // "attr/textColor", the same "type/name" key form that parseRJava produces and copyPatched
        // looks up.
        Matcher fm = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+/[\\w.]+)")
                .matcher(run(List.of(AAPT, "dump", "resources", FRAMEWORK), null));
        while (fm.find()) {
            fw.add(fm.group(1));
        }

        // --- app: committed R.java -> public.xml, app res copied next to it
        // app.r: comma-separated committed R.java files; the first is the app's own (its package is
        // the R package), the others (e.g. io/runtime/mcumgr/ble/R.java) share the same ids.
        String[] rFiles = APP_R.split(",");
        String appPkg = null;
        Map<String, Integer> appIds = new LinkedHashMap<>();
        for (String rf : rFiles) {
            String rSrc = Files.readString(base.resolve(rf.trim()));
            if (appPkg == null) {
                // Only the first R file sets the package; it becomes the aapt custom package, the
                // manifest package and the directory of the generated app R.
                appPkg = match("package\\s+([\\w.]+)\\s*;", rSrc);
            }
            for (Map.Entry<String, Integer> e : parseRJava(rSrc).entrySet()) {
                // A key present in two committed files is accepted only with the same value;
                // differing ids would make the pinning ambiguous, so the build stops.
                Integer old = appIds.put(e.getKey(), e.getValue());
                if (old != null && !old.equals(e.getValue())) {
                    fail(e.getKey() + " has two ids in " + APP_R);
                }
            }
        }
        Path appRes = work.resolve("app-res");
        Files.createDirectories(appRes.resolve("values"));
        Path appResSrc = base.resolve(System.getProperty("app.res", "src/main/res"));
        // Without app res nothing is pinned: the cleared map leaves public-from-R.xml with no
        // entries and makes the later id comparison check nothing.
        boolean pin = Files.isDirectory(appResSrc);
        if (pin) {
            copyTree(appResSrc, appRes);
        } else {
            System.err.println("BuildRes: warning: no " + appResSrc + ": app ids are neither pinned nor checked");
            appIds.clear();
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Integer> e : appIds.entrySet()) {
            String[] tn = e.getKey().split("/", 2);
            // R.java turns dots in style names into underscores, so style/Theme_App must be
            // declared as Theme.App for aapt to match the resource; every other type keeps the
            // field name as written.
            String name = tn[0].equals("style") ? tn[1].replace('_', '.') : tn[1];
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", tn[0], name, e.getValue()));
        }
        Files.writeString(appRes.resolve("values/public-from-R.xml"), pub.append("</resources>\n"));
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        if (!Files.exists(manifest)) {
            manifest = work.resolve("AndroidManifest.xml");
            Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                    + appPkg + "\">\n  <application/>\n</manifest>\n");
        } else {
            // what the manifest merger would do: ${applicationId} is the package (Robolectric's packageName),
            // and attributes newer than aapt's framework (android:localeConfig) are left out
            String m = Files.readString(manifest).replace("${applicationId}", appPkg);
            // Drops each android:x="..." attribute, with its leading whitespace, whose attr/x is
            // absent from fw; for example android:localeConfig="@xml/locales" disappears while
            // android:label stays.
            m = replace(Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\""), m, a -> fw.contains("attr/" + a.group(1)) ? a.group() : "");
            manifest = work.resolve("AndroidManifest.xml");
            Files.writeString(manifest, m);
        }

        // --- libraries
        List<String> cmd = new ArrayList<>(List.of(AAPT, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-F", work.resolve("resources.apk").toString(),
                "-J", gen.toString(), "--custom-package", appPkg, "-S", appRes.toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        }
        Map<String, Path> libRTxt = new LinkedHashMap<>();   // package -> R.txt
        Path aars = build.resolve("aar/main");
        List<Path> libs;
        try (Stream<Path> s = Files.list(aars)) {
            // Sorted so the -S order, and with it the generated output, is the same on every run
            // regardless of directory listing order.
            libs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
        for (Path lib : libs) {
            Path man = lib.resolve("AndroidManifest.xml");
            // An AAR without a manifest has no package to read, so its res and R.txt are skipped
            // as well.
            if (!Files.exists(man)) {
                continue;
            }
            String pkg = match("package=\"([^\"]+)\"", Files.readString(man));
            Path rtxt = lib.resolve("R.txt");
            // Only libraries with a non-empty R.txt and a package other than the app's get their
            // own R class and the styleable repair below.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && !pkg.equals(appPkg)) {
                libRTxt.put(pkg, rtxt);
            }
            if (Files.isDirectory(lib.resolve("res"))) {
                Path dst = work.resolve("lib-res").resolve(lib.getFileName());
                // Each library lands in lib-res/<AAR directory name>, so two AARs whose res files
                // share a path do not overwrite each other.
                copyPatched(lib.resolve("res"), dst, fw);
                cmd.addAll(List.of("-S", dst.toString()));
            }
        }
        if (!libRTxt.isEmpty()) {
            // --extra-packages makes aapt write an R.java under each listed package with the same
            // ids as the app, which is where the library R classes come from.
            cmd.addAll(List.of("--extra-packages", String.join(":", libRTxt.keySet())));
        }
        // The exact command line is saved so a failing aapt run can be repeated by hand.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        run(cmd, null);

        // --- app R: check the pinned ids, then drop aapt's copy (the committed R.java is used)
        Path genAppR = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
        // A copy kept next to the build output, because the generated file itself is deleted
        // below.
        Files.copy(genAppR, work.resolve("app-R.generated.java"));
        Map<String, Integer> got = parseRJava(Files.readString(genAppR));
        List<String> bad = new ArrayList<>();
        for (Map.Entry<String, Integer> e : appIds.entrySet()) {
            Integer g = got.get(e.getKey());
            // A committed id that aapt did not produce at all gives g null and is reported as
            // missing; ids aapt produced beyond the committed ones are not checked.
            if (!e.getValue().equals(g)) {
                bad.add(e.getKey() + " committed=0x" + Integer.toHexString(e.getValue())
                        + " aapt=" + (g == null ? "missing" : "0x" + Integer.toHexString(g)));
            }
        }
        if (!bad.isEmpty()) {
            fail("aapt ids differ from the committed R.java (a resource missing from res/?):\n  " + String.join("\n  ", bad));
        }
        // Deleted so that only the committed R.java defines the app's R class.
        Files.delete(genAppR);

        // --- library R: put back fields the patching removed
        for (Map.Entry<String, Path> e : libRTxt.entrySet()) {
            Path rj = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            String src = Files.readString(rj);
            Map<String, Integer> have = parseRJava(src);
            StringBuilder extra = new StringBuilder();
            for (String line : Files.readAllLines(e.getValue())) {
                // R.txt lines read "int styleable Name value"; the limit of 4 keeps the value
                // whole, and "int[] styleable" array lines fail the p[0] test, so only index
                // fields are considered.
                String[] p = line.split(" ", 4);
                if (p.length < 4 || !p[0].equals("int") || !p[1].equals("styleable")) {
                    continue;
                }
                // Fields aapt already generated keep their own values; only the ones lost to
                // patching are added.
                if (have.containsKey("styleable/" + p[2])) {
                    continue;
                }
                // ColorStateListItem_android_lStar becomes ColorStateListItem_lStar; when that
                // field exists, the missing one is emitted with its value, and the +9 skips the
                // length of "_android_".
                String alias = p[2].replaceFirst("_android_", "_");
                if (!alias.equals(p[2]) && have.containsKey("styleable/" + alias)) {
                    extra.append("        public static final int ").append(p[2]).append(" = ").append(have.get("styleable/" + alias))
                            .append("; // = ").append(alias).append(" (android:").append(p[2].substring(p[2].indexOf("_android_") + 9))
                            .append(" is unknown to API ").append(FRAMEWORK_API).append(")\n");
                } else {
                    // No same-named plain attr to alias, so the field stays missing and code using
                    // it will not compile against this R.
                    System.err.println("BuildRes: warning: " + e.getKey() + ".R.styleable." + p[2] + " not generated");
                }
            }
            if (extra.length() > 0) {
                // Inserted just after the styleable class's opening brace; quoteReplacement keeps
                // any $ or \ in the added text from being read as group references.
                src = src.replaceFirst("(public static final class styleable \\{)", "$1\n" + Matcher.quoteReplacement(extra.toString()));
                Files.writeString(rj, src);
            }
        }

        // --- Robolectric: com/android/tools/test_config.properties on the test class path
        Path cfg = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Robolectric reads these three keys to find the merged manifest, the resource APK and the
        // R package.
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + work.resolve("resources.apk") + "\n"
                + "android_custom_package=" + appPkg + "\n");
        System.out.println("BuildRes: " + work.resolve("resources.apk") + ", " + libRTxt.size()
                + " library R classes in " + gen + ", " + appIds.size() + " pinned app ids verified");
    }

    /** "type/name" -> value for every int field of an R.java (non-final or final). */
    static Map<String, Integer> parseRJava(String src) {
        Map<String, Integer> out = new LinkedHashMap<>();
        Matcher cls = Pattern.compile("static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(src);
        while (cls.find()) {
            Matcher f = Pattern.compile("static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|-?\\d+)\\s*;").matcher(cls.group(2));
            while (f.find()) {
                out.put(cls.group(1) + "/" + f.group(1), (int) Long.decode(f.group(2)).longValue());
            }
        }
        return out;
    }

    /**
     * Matches the qualifier only as a whole segment, so values-v31 yields 31 while
     * drawable-v21-land yields 21.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?:-|$)");
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    static final Pattern ANDROID_ATTR = Pattern.compile("\\s*<attr\\s+name=\"android:([\\w.]+)\"\\s*/>");
    /**
     * The body ends at the first </item>; the leading \s* lets a removed item take its indentation
     * with it.
     */
    static final Pattern ITEM = Pattern.compile("\\s*<item\\s+name=\"([^\"]+)\"[^>]*>(.*?)</item>", Pattern.DOTALL);
    static final Pattern ANDROID_REF = Pattern.compile("[@?]android:(?:(\\w+)/)?([\\w.]+)");

    /**
     * Only files under values* directories ending in .xml are rewritten; all other resources are
     * copied byte for byte.
     */
    static void copyPatched(Path from, Path to, Set<String> fw) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path rel = from.relativize(p);
                if (rel.getNameCount() > 0) {
                    Matcher v = VERSION_QUALIFIER.matcher(rel.getName(0).toString());
                    // Files.walk still visits the children of a skipped directory, but each child
                    // has the same first segment, so it is skipped too and no file of it reaches
                    // the output.
                    if (v.find() && Integer.parseInt(v.group(1)) > FRAMEWORK_API) {
                        continue;
                    }
                }
                Path dst = to.resolve(rel.toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dst);
                } else if (rel.getName(0).toString().startsWith("values") && p.toString().endsWith(".xml")) {
                    String x = Files.readString(p, StandardCharsets.UTF_8);
                    // Runs before the item filter, so converted id tags end up self-closing and
                    // are never matched by ITEM, which needs a closing </item>.
                    x = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    x = replace(ANDROID_ATTR, x, m -> fw.contains("attr/" + m.group(1)) ? m.group() : "");
                    x = replace(ITEM, x, m -> {
                        String n = m.group(1);
                        // substring(8) strips "android:"; an item naming an attribute unknown to
                        // the framework is removed entirely.
                        if (n.startsWith("android:") && !fw.contains("attr/" + n.substring(8))) {
                            return "";
                        }
                        Matcher r = ANDROID_REF.matcher(m.group(2));
                        // A single unknown framework reference anywhere in the value drops the
                        // whole item.
                        while (r.find()) {
                            String type = r.group(1) == null ? "attr" : r.group(1);
                            if (!fw.contains(type + "/" + r.group(2))) {
                                return "";
                            }
                        }
                        return m.group();
                    });
                    Files.writeString(dst, x, StandardCharsets.UTF_8);
                } else {
                    Files.copy(p, dst);
                }
            }
        }
    }

    interface Fn { String apply(Matcher m); }

    /**
     * The callback's text is quoted before insertion, so it goes in literally; returning an empty
     * string deletes the match.
     */
    static String replace(Pattern p, String s, Fn f) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String run(List<String> cmd, Path dir) throws IOException, InterruptedException {
        // stderr is merged into stdout and read to the end before waitFor, so a chatty aapt cannot
        // block on a full pipe and its messages appear in the failure text.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        Process pr;
        try {
            pr = pb.start();
        } catch (IOException e) {
            fail("cannot run " + cmd.get(0) + " (" + e.getMessage() + "): apt-get install aapt android-framework-res");
            return null;
        }
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (pr.waitFor() != 0) {
            // Only the first two words of the command go into the message, for example "aapt
            // package failed".
            fail(String.join(" ", cmd.subList(0, Math.min(cmd.size(), 2))) + " failed:\n" + out);
        }
        return out;
    }

    /**
     * Returns group 1 of the first match and ends the build when the pattern is not found.
     */
    static String match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        if (!m.find()) {
            fail("no match for " + regex);
        }
        return m.group(1);
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path dst = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dst);
                } else {
                    Files.copy(p, dst);
                }
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order puts every child before its parent, so each directory is already
            // empty when it is deleted.
            for (Path q : (Iterable<Path>) s.sorted((a, b) -> b.compareTo(a))::iterator) {
                Files.delete(q);
            }
        }
    }

    /**
     * Exits the JVM with status 1, so code following a fail call never runs.
     */
    static void fail(String msg) {
        System.err.println("BuildRes: " + msg);
        System.exit(1);
    }
}
