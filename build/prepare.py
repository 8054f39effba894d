#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run in generate-sources (see pom.xml).

1. Unpacks the AARs copied to target/aars/{main,test}: their classes.jar and libs/*.jar go into
   target/classes (test AARs into target/test-classes), their res/ into fixed copies that Debian's
   aapt v1 accepts (GUIDE section 9 lists the fixes).
2. Compiles src/main/res with the libraries' resources (and src/main/assets) into
   target/resources.apk and writes R.java for the app and for every library package into
   target/generated/r. res/values/public.xml keeps the ids of the first commit's hand-written R
   classes; pins of resources that don't exist yet
   are left out of the copy that aapt reads.
3. Copies src/main/java less the files listed in build-excludes.txt into target/src, and
   src/test/java less the tests listed there (as src/test/java/...) into target/test-src.
4. Writes com/android/tools/test_config.properties for Robolectric.
5. Makes the stand-in update server's package (stubs/backend/HomeBackend.kt) into
   target/update/selnenix.apk: an archive of com.selnenix.vl holding only a manifest at the version
   of seed.json's app_release, which the app's updater reads before it installs.
"""
import json
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
# The build directory (pom: ${project.build.directory}); an optional second argument names a file
# of paths that this build compiles although build-excludes.txt lists them (a part being brought in);
# a line "!PATH" leaves PATH out of this build; a line "+FILE" adds a file from outside src/main/java
# (a placeholder of a class that another part is writing).
TARGET = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target")
INCLUDE_LIST = sys.argv[2] if len(sys.argv) > 2 else ""
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_aars(kind, classes_dir):
    """Returns [(package, fixed res dir)] of the AARs of one kind."""
    src = os.path.join(TARGET, "aars", kind)
    out = []
    os.makedirs(classes_dir, exist_ok=True)
    for name in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        if not name.endswith(".aar"):
            continue
        base = name[:-4]
        with zipfile.ZipFile(os.path.join(src, name)) as aar:
            names = aar.namelist()
            for jar in [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
                tmp = os.path.join(TARGET, "aar-jars", base + "-" + os.path.basename(jar))
                os.makedirs(os.path.dirname(tmp), exist_ok=True)
                with open(tmp, "wb") as f:
                    f.write(aar.read(jar))
                with zipfile.ZipFile(tmp) as j:
                    j.extractall(classes_dir)
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res_names = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            if not res_names:
                continue
            res_dir = os.path.join(TARGET, "aar-res", base, "res")
            shutil.rmtree(res_dir, ignore_errors=True)
            for n in res_names:
                folder = n.split("/")[1]
                version = re.search(r"-v(\d+)", folder)
                if version and int(version.group(1)) >= 30:
                    continue
                dest = os.path.join(TARGET, "aar-res", base, n)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, "wb") as f:
                    f.write(aar.read(n))
            fix_res(res_dir)
            out.append((package, res_dir))
    return out


def fix_res(res_dir):
    macros = {}
    xml_files = []
    for folder, _, files in os.walk(res_dir):
        xml_files += [os.path.join(folder, f) for f in files if f.endswith(".xml")]
    for path in xml_files:
        text = open(path, encoding="utf-8").read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[m.group(1)] = m.group(2).strip()
    for path in xml_files:
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        fixed = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], fixed)
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', fixed)
        fixed = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', fixed)
        fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", fixed)
        fixed = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", fixed)
        fixed = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>',
                       r'<item type="dimen" format="fraction" name="\1">\2</item>', fixed)
        fixed = re.sub(r'\s*android:lStar="[^"]*"', "", fixed)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
        fixed = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", fixed)
        fixed = dedupe_styleable_attrs(fixed)
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)


def dedupe_styleable_attrs(text):
    def one(m):
        seen = set()
        lines = []
        for line in m.group(0).split("\n"):
            a = re.search(r'<attr name="([^"]+)"\s*/>', line)
            if a:
                if a.group(1) in seen:
                    continue
                seen.add(a.group(1))
            lines.append(line)
        return "\n".join(lines)
    return re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", one, text, flags=re.S)


def defined_resources(res_dirs):
    """(type, name) of everything the resource folders define."""
    found = set()
    for res in res_dirs:
        for folder in os.listdir(res):
            rtype = folder.split("-")[0]
            for f in os.listdir(os.path.join(res, folder)):
                path = os.path.join(res, folder, f)
                if rtype != "values":
                    found.add((rtype, f.split(".")[0]))
                if f.endswith(".xml"):
                    text = open(path, encoding="utf-8").read()
                    for m in re.finditer(r'@\+id/([A-Za-z0-9_.]+)', text):
                        found.add(("id", m.group(1)))
                    if rtype == "values":
                        for m in re.finditer(r'<(string|color|dimen|bool|integer|plurals|string-array|integer-array|array|style|attr|declare-styleable)\s+name="([^"]+)"', text):
                            t = {"string-array": "array", "integer-array": "array", "declare-styleable": "styleable"}.get(m.group(1), m.group(1))
                            found.add((t, m.group(2)))
                        for m in re.finditer(r'<item\b[^>]*\btype="([^"]+)"[^>]*\bname="([^"]+)"|<item\b[^>]*\bname="([^"]+)"[^>]*\btype="([^"]+)"', text):
                            if m.group(1):
                                found.add((m.group(1), m.group(2)))
                            else:
                                found.add((m.group(4), m.group(3)))
    return found


def app_res_copy(lib_res_dirs):
    """Copy of src/main/res whose public.xml pins only what exists, plus ids for forward @id refs."""
    src = os.path.join(ROOT, "src", "main", "res")
    dest = os.path.join(TARGET, "app-res")
    shutil.rmtree(dest, ignore_errors=True)
    if os.path.isdir(src):
        shutil.copytree(src, dest)
    else:
        os.makedirs(dest)
    public = os.path.join(dest, "values", "public.xml")
    defined = defined_resources([dest] + lib_res_dirs)
    if os.path.exists(public):
        lines = open(public, encoding="utf-8").read().split("\n")
        kept = []
        # aapt needs one type code per type: a later pin of another code (androidx/recyclerview/R.java
        # numbers ids 0x7f0a, the app's R 0x7f09) is left out once the type is pinned.
        codes = {}
        for line in lines:
            m = re.search(r'<public type="([^"]+)" name="([^"]+)" id="0x7f(..)', line)
            if m and ((m.group(1), m.group(2)) not in defined or codes.setdefault(m.group(1), m.group(3)) != m.group(3)):
                continue
            kept.append(line)
        open(public, "w", encoding="utf-8").write("\n".join(kept))
    # aapt v1 needs an id declared before a layout refers to it with @id/ (no plus), and a pinned id
    # declared in values: the app's own @+id/ ids are declared too.
    refs = set()
    for res in [dest] + lib_res_dirs:
        for folder, _, files in os.walk(res):
            for f in files:
                if f.endswith(".xml") and not os.path.basename(folder).startswith("values"):
                    pattern = r'"@\+?id/([A-Za-z0-9_.]+)"' if res == dest else r'"@id/([A-Za-z0-9_.]+)"'
                    refs |= set(re.findall(pattern, open(os.path.join(folder, f), encoding="utf-8").read()))
    ids = os.path.join(TARGET, "forward-ids", "values")
    os.makedirs(ids, exist_ok=True)
    with open(os.path.join(ids, "forward_ids.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for r in sorted(refs):
            f.write('    <item type="id" name="%s"/>\n' % r)
        f.write("</resources>\n")
    return dest


def run_aapt(app_res, libs):
    gen = os.path.join(TARGET, "generated", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    packages = sorted({p for p, _ in libs if p != "com.selnenix.vl"})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(TARGET, "resources.apk"),
           "--extra-packages", ":".join(packages), "-S", app_res,
           "-S", os.path.join(TARGET, "forward-ids")]
    for _, res in libs:
        cmd += ["-S", res]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")
    restore_lstar(gen)


def restore_lstar(gen):
    """androidx.core reads R.styleable.ColorStateListItem_android_lStar (API 31+), which aapt drops with
    android:lStar; puts the attr (0x01010647) back in its sorted place so colour state lists inflate."""
    lstar = 0x01010647
    for folder, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(folder, f)
            text = open(path, encoding="utf-8").read()
            m = re.search(r"(int\[\] ColorStateListItem = \{)([^}]*)\}", text)
            if not m or "ColorStateListItem_android_lStar" in text:
                continue
            ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(2))]
            at = sum(1 for i in ids if i < lstar)
            ids.insert(at, lstar)
            text = text[:m.start(2)] + " " + ", ".join("0x%08x" % i for i in ids) + " " + text[m.end(2):]
            text = re.sub(r"(int ColorStateListItem_\w+ = )(\d+);",
                          lambda x: x.group(1) + str(int(x.group(2)) + (1 if int(x.group(2)) >= at else 0)) + ";", text)
            text = text.replace(m.group(1), "int ColorStateListItem_android_lStar = %d;\n        public static final %s" % (at, m.group(1)), 1)
            open(path, "w", encoding="utf-8").write(text)


def copy_sources():
    """src/main/java less the listed paths into target/src, src/test/java less the listed
    src/test/java/... paths (tests of a part not yet in) into target/test-src."""
    excluded = set()
    list_file = os.path.join(ROOT, "build-excludes.txt")
    if os.path.exists(list_file):
        for line in open(list_file, encoding="utf-8"):
            line = line.split("#")[0].strip()
            if line:
                excluded.add(line)
    listed = []
    if INCLUDE_LIST and os.path.exists(INCLUDE_LIST):
        listed = [line.strip() for line in open(INCLUDE_LIST, encoding="utf-8") if line.strip()]
        excluded -= set(listed)
        excluded |= {line[1:] for line in listed if line.startswith("!")}
    for src_rel, dest_name, prefix in (("src/main/java", "src", ""), ("src/test/java", "test-src", "src/test/java/")):
        src = os.path.join(ROOT, src_rel)
        dest = os.path.join(TARGET, dest_name)
        shutil.rmtree(dest, ignore_errors=True)
        os.makedirs(dest)
        for folder, _, files in os.walk(src):
            for f in files:
                rel = os.path.relpath(os.path.join(folder, f), src)
                if prefix + rel in excluded or not (f.endswith(".kt") or f.endswith(".java")):
                    continue
                os.makedirs(os.path.join(dest, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(folder, f), os.path.join(dest, rel))
    for extra in [line[1:] for line in listed if line.startswith("+")]:
        shutil.copy2(extra, os.path.join(TARGET, "src"))


def write_test_config():
    folder = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src", "main", "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.apk"))


def build_update_apk():
    release = json.load(open(os.path.join(ROOT, "stubs", "backend", "seed.json"), encoding="utf-8"))["app_release"]
    folder = os.path.join(TARGET, "update")
    os.makedirs(folder, exist_ok=True)
    manifest = os.path.join(folder, "AndroidManifest.xml")
    with open(manifest, "w", encoding="utf-8") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.selnenix.vl"'
                ' android:versionCode="%d" android:versionName="%s"/>\n' % (release["latestVersionCode"], release["latestVersionName"]))
    subprocess.run(["aapt", "package", "-f", "-M", manifest, "-I", FRAMEWORK, "-F", os.path.join(folder, "selnenix.apk")],
                   check=True, capture_output=True)


def main():
    stamp = os.path.join(TARGET, "aars.stamp")
    libs_file = os.path.join(TARGET, "aar-res.txt")
    if os.path.exists(stamp):
        libs = [tuple(line.rstrip("\n").split("\t")) for line in open(libs_file)]
    else:
        libs = unpack_aars("main", os.path.join(TARGET, "classes"))
        unpack_aars("test", os.path.join(TARGET, "test-classes"))
        with open(libs_file, "w") as f:
            f.writelines("%s\t%s\n" % lib for lib in libs)
        open(stamp, "w").close()
    app_res = app_res_copy([res for _, res in libs])
    run_aapt(app_res, libs)
    copy_sources()
    write_test_config()
    build_update_apk()


if __name__ == "__main__":
    main()
