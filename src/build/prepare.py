#!/usr/bin/env python3
"""Build helper run by Maven before compiling (pom.xml, exec-maven-plugin).

Maven cannot put AAR contents on a class path nor build Android resources, so this script:
1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (androidx.test's into target/test-classes);
2. copies each AAR's res/ and rewrites the few constructs Debian's aapt (v1, API 29) rejects;
3. pins the ids of src/main/java/com/evlavo/rdhome/R.java with a generated values/public.xml and ids.xml;
4. runs aapt once over the app's and the libraries' resources into target/resources.ap_;
5. writes each library package's R.java with the final ids (target/generated-sources/r);
6. fails when an id in R.java differs from the one aapt assigned;
7. writes com/android/tools/test_config.properties for Robolectric.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.evlavo.rdhome"

base, target = sys.argv[1], sys.argv[2]
aars = sorted(glob.glob(os.path.join(target, "aars", "*.aar")))
work = os.path.join(target, "aapt")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")
gen_r = os.path.join(target, "generated-sources", "r")


def fail(msg):
    print("prepare.py: " + msg, file=sys.stderr)
    sys.exit(1)


def public_framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x\w+ android:attr/(\w+): flags=0x40000000", out))


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar, zipfile.ZipFile(jar) as inner:
                    for entry in inner.namelist():
                        if entry.endswith(".class") and not entry.startswith("META-INF"):
                            inner.extract(entry, dest)


def too_new(folder):
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) > 29


def inline_macros(text, macros):
    for _ in range(3):
        text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
    return text


LOCAL_ATTRS = set()


def fix_values(text, known):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable_attr(m):
        name = m.group(2)
        if name in known:
            return '<attr name="android:%s"/>' % name
        LOCAL_ATTRS.add(name)
        return '<attr name="android_%s"/>' % name
    def styleable(m):
        return re.sub(r'<attr\s([^>]*?)name="android:(\w+)"[^>]*?/>', styleable_attr, m.group(0))
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
    text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>.*?</item>',
                  lambda m: m.group(0) if m.group(1) in known else "", text, flags=re.S)
    text = re.sub(r'\s*<item name="android:(\w+)"[^>]*/>',
                  lambda m: m.group(0) if m.group(1) in known else "", text)
    return text


def fix_xml(text, known):
    return re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else "", text)


def copy_res(src, dest, known, ids):
    macros = {}
    for path in glob.glob(os.path.join(src, "values*", "*.xml")):
        macros.update((k, v.strip()) for k, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()))
    for folder in sorted(os.listdir(src)):
        if too_new(folder):
            continue
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dest, folder, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            ids.update(re.findall(r'@\+id/([\w.]+)', text))
            text = inline_macros(text, macros)
            text = fix_values(text, known) if folder.startswith("values") else fix_xml(text, known)
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def read_app_r():
    with open(os.path.join(base, "src/main/java/com/evlavo/rdhome/R.java"), encoding="utf-8") as f:
        text = f.read()
    fields = {}
    for m in re.finditer(r"class (\w+) \{(.*?)private \1\(\)", text, re.S):
        for name, value in re.findall(r"public static int (\w+) = (\d+);", m.group(2)):
            fields[(m.group(1), name)] = int(value)
    return fields


def defined_app_resources(res):
    found = set()
    for folder in os.listdir(res):
        kind = folder.split("-")[0]
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if kind != "values":
                found.add((kind, name.split(".")[0]))
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            for tag, rname in re.findall(r'<(string|color|style|dimen|bool|integer|array|string-array|plurals)\s+name="([^"]+)"', text):
                kind2 = "array" if tag.endswith("array") else tag
                found.add((kind2, rname.replace(".", "_")))
            for rtype, rname in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                found.add((rtype, rname))
    return found


def read_symbols(path):
    values, lines = {}, {}
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                values[(parts[1], parts[2])] = parts[3].strip()
                lines[(parts[1], parts[2])] = parts[0]
    return values, lines


def library_r(package, symbols_path, final_values, final_kinds):
    wanted = {}
    with open(symbols_path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4 and (parts[1], parts[2]) in final_values:
                wanted.setdefault(parts[1], []).append(parts[2])
    out = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(wanted):
        out.append("  public static final class %s {" % rtype)
        for name in wanted[rtype]:
            kind = final_kinds[(rtype, name)]
            out.append("    public static %s %s = %s;" % (kind, name, final_values[(rtype, name)]))
        out.append("  }")
    out.append("}")
    path = os.path.join(gen_r, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(out) + "\n")


def main():
    if not aars:
        fail("no AARs in target/aars: run through Maven")
    known = public_framework_attrs()
    if not known:
        fail("aapt or " + FRAMEWORK + " missing: apt-get install aapt android-framework-res")
    for stale in ("app", "gen", "R.txt"):
        shutil.rmtree(os.path.join(work, stale), ignore_errors=True)
    shutil.rmtree(gen_r, ignore_errors=True)
    stamp = os.path.join(work, "lib", "ids.txt")
    fresh = not os.path.exists(stamp) or not os.path.exists(os.path.join(classes, "androidx"))
    ids, lib_dirs, packages = set(), [], []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(work, "lib", name)
        if fresh:
            shutil.rmtree(dest, ignore_errors=True)
            unpack_classes(aar, test_classes if name.startswith("androidx.test.") else classes)
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest, [n for n in z.namelist() if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml")])
        if name.startswith("androidx.test."):
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml")).read()).group(1)
        if os.path.isdir(os.path.join(dest, "res")):
            if fresh:
                copy_res(os.path.join(dest, "res"), os.path.join(dest, "fixed"), known, ids)
            lib_dirs.append(os.path.join(dest, "fixed"))
        if os.path.exists(os.path.join(dest, "R.txt")):
            packages.append((package, os.path.join(dest, "R.txt")))

    if fresh:
        with open(stamp, "w") as f:
            f.write("\n".join(sorted(ids)))
            f.write("\n" + " ".join("attr:" + a for a in sorted(LOCAL_ATTRS)))
    with open(stamp) as f:
        ids = set(f.read().split())
    local_attrs = [i[5:] for i in ids if i.startswith("attr:")]
    ids = set(i for i in ids if not i.startswith("attr:"))

    # The app's resources, with R.java's ids pinned.
    app_res = os.path.join(work, "app")
    shutil.copytree(os.path.join(base, "src/main/res"), app_res)
    app_r = read_app_r()
    defined = defined_app_resources(app_res)
    ids.update(name for (rtype, name) in app_r if rtype == "id")
    os.makedirs(os.path.join(app_res, "values"), exist_ok=True)
    with open(os.path.join(app_res, "values", "zz_ids.xml"), "w") as f:
        f.write("<resources>\n%s%s</resources>\n" % ("".join(
            '  <item type="id" name="%s"/>\n' % i for i in sorted(ids)), "".join(
            '  <attr name="android_%s" format="float"/>\n' % a for a in sorted(local_attrs))))
    with open(os.path.join(app_res, "values", "zz_public.xml"), "w") as f:
        f.write("<resources>\n%s</resources>\n" % "".join(
            '  <public type="%s" name="%s" id="0x%08x"/>\n' % (rtype, name.replace("_", ".") if rtype == "style" else name, value)
            for (rtype, name), value in sorted(app_r.items()) if rtype == "id" or (rtype, name) in defined))

    gen = os.path.join(work, "gen")
    os.makedirs(gen)
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", app_res] + sum((["-S", d] for d in lib_dirs), []) + [
           "-I", FRAMEWORK, "-J", gen, "--output-text-symbols", work, "-F", apk]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        fail("aapt failed:\n" + result.stderr[-6000:])

    final_values, final_kinds = read_symbols(os.path.join(work, "R.txt"))
    for package, symbols in packages:
        if package != APP_PACKAGE:
            library_r(package, symbols, final_values, final_kinds)

    wrong = ["%s.%s: R.java %d, aapt %s" % (rtype, name, value, final_values[(rtype, name)])
             for (rtype, name), value in sorted(app_r.items())
             if (rtype, name) in final_values and int(final_values[(rtype, name)], 16) != value]
    if wrong:
        fail("resource ids differ from R.java:\n  " + "\n  ".join(wrong))
    missing = [rtype + "." + name for (rtype, name) in sorted(app_r) if (rtype, name) not in final_values]
    if missing:
        print("prepare.py: R.java names with no resource: " + ", ".join(missing))

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (
            os.path.join(base, "src/main/AndroidManifest.xml"), apk, APP_PACKAGE))


main()
