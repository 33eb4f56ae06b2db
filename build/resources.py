#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their classes
on the class path, links the app's and the libraries' resources with Debian's aapt, writes R.java for
the app and for each library package, and Robolectric's test_config.properties.

aapt v1 reads resources written for aapt2 only after a few rewrites, done here on the unpacked copies.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29  # the API level of Debian's framework-res.apk
OUT_SRC = os.path.join(TARGET, "src-main")
APP_PACKAGE = "com.draviria.app"


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x0101\w+ android:attr/(\w+)", out))


def unpack(aar, into, classes):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(into, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])
    return dest


def fix_res(res, attrs):
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)", d)
        if m and int(m.group(1)) > MAX_API:
            shutil.rmtree(os.path.join(res, d))
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
        new = re.sub(r"<dimen name=\"([^\"]+)\">([\d.]+%)</dimen>", r'<item type="dimen" name="\1">\2</item>', new)
        new = re.sub(r"@id/", "@+id/", new) if "/layout" in path else new
        new = re.sub(r"\s(android:(\w+))=\"[^\"]*\"",
                     lambda m: m.group(0) if m.group(2) in attrs else "", new)
        new = re.sub(r"<item name=\"android:(\w+)\">[^<]*</item>",
                     lambda m: m.group(0) if m.group(1) in attrs else "", new)
        new = re.sub(r"<attr name=\"android:(\w+)\"\s*/>",
                     lambda m: m.group(0) if m.group(1) in attrs else "", new)
        new = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", dedupe_attrs, new, flags=re.S)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def dedupe_attrs(m):
    seen = set()

    def keep(a):
        if a.group(1) in seen:
            return ""
        seen.add(a.group(1))
        return a.group(0)
    return re.sub(r"<attr name=\"([^\"]+)\"(?:\s*/>|[^/]*?>.*?</attr>)", keep, m.group(0), flags=re.S)


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { ... }'."""
    syms = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.strip().split(" ", 3)
            if len(parts) == 4:
                syms[(parts[1], parts[2])] = (parts[0], parts[3])
    return syms


def write_r(package, symbols, app):
    by_type = {}
    for (kind, name) in symbols:
        if (kind, name) in app:
            by_type.setdefault(kind, []).append((name,) + app[(kind, name)])
    lines = [f"package {package};", "", "public final class R {"]
    for kind in sorted(by_type):
        lines.append(f"  public static final class {kind} {{")
        for name, jtype, value in sorted(by_type[kind]):
            lines.append(f"    public static final {jtype} {name} = {value};")
        lines.append("  }")
    lines.append("}")
    d = os.path.join(OUT_SRC, *package.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def main():
    attrs = framework_attrs()
    unpacked = os.path.join(TARGET, "aar", "unpacked")
    shutil.rmtree(unpacked, ignore_errors=True)
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aar", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(TARGET, "aar", "test", "*.aar")))
                 if os.path.basename(a) not in main_names]
    libs = [unpack(a, unpacked, os.path.join(TARGET, "classes")) for a in main_aars]
    libs += [unpack(a, unpacked, os.path.join(TARGET, "test-classes")) for a in test_aars]
    res_dirs = []
    for lib in libs:
        res = os.path.join(lib, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_res(res, attrs)
            res_dirs.append(res)
    # The test manifest is the app's with the activities that test-only libraries declare
    # (ui-test-manifest's ComponentActivity for Compose tests), as a Gradle test build merges them.
    with open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), encoding="utf-8") as f:
        manifest = f.read()
    activities = []
    for lib in libs[len(main_aars):]:
        with open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8") as f:
            activities += re.findall(r"<activity\b[^>]*?/>", f.read(), flags=re.S)
    test_manifest = os.path.join(TARGET, "test-manifest", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(test_manifest), exist_ok=True)
    with open(test_manifest, "w", encoding="utf-8") as f:
        f.write(manifest.replace("</application>", "".join(activities) + "\n    </application>"))
    gen = os.path.join(TARGET, "generated-r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", test_manifest,
           "-S", os.path.join(ROOT, "src", "main", "res"), "-I", FRAMEWORK,
           "-J", gen, "-F", apk, "--output-text-symbols", gen]
    for res in res_dirs:
        cmd += ["-S", res]
    subprocess.run(cmd, check=True)
    app = read_symbols(os.path.join(gen, "R.txt"))
    write_r(APP_PACKAGE, app, app)
    packages = {}
    for lib in libs:
        rtxt = os.path.join(lib, "R.txt")
        manifest = os.path.join(lib, "AndroidManifest.xml")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            with open(manifest, encoding="utf-8") as f:
                package = re.search(r"package=\"([^\"]+)\"", f.read()).group(1)
            packages.setdefault(package, {}).update(read_symbols(rtxt))
    for package, symbols in packages.items():
        if package != APP_PACKAGE:
            write_r(package, symbols, app)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={test_manifest}\n"
                f"android_merged_resources={ROOT}/src/main/res\n"
                f"android_merged_assets={ROOT}/src/main/assets\n"
                f"android_resource_apk={apk}\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
