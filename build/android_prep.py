#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): brings the Android side into a plain JVM build.

1. Unpacks each AAR that Maven resolved (target/aar-files): its classes.jar (and libs/*.jar) into
   target/classes, its res/ and manifest into target/aars/<name>.
2. Runs aapt over src/main/res and the AARs' res: writes yo.app.R and the AAR packages' R classes
   (target/generated-sources/aapt) and the resources apk that Robolectric reads.
3. Writes com/android/tools/test_config.properties for Robolectric.
4. Links the selected package folders (build/sources.txt) into target/selected-src, the source
   root of both compilers, and the tests of those packages into target/selected-test-src.
usage: android_prep.py BASEDIR BUILDDIR SOURCES_LIST FRAMEWORK_RES_APK
"""
import os, re, shutil, subprocess, sys, zipfile

base, build, sources_list, framework = sys.argv[1:5]
aar_files = os.path.join(build, "aar-files")
aars = os.path.join(build, "aars")
classes = os.path.join(build, "classes")
gen = os.path.join(build, "generated-sources", "aapt")
apk = os.path.join(build, "resources.ap_")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
res = os.path.join(base, "src", "main", "res")
assets = os.path.join(base, "src", "main", "assets")
java = os.path.join(base, "src", "main", "java")


def unpack_aars():
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for name in sorted(os.listdir(aar_files)) if os.path.isdir(aar_files) else []:
        if not name.endswith(".aar"):
            continue
        src = os.path.join(aar_files, name)
        dest = os.path.join(aars, name[:-4])
        stamp = os.path.join(dest, ".unpacked")
        if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(src):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(src) as z:
                z.extractall(dest)
            libs = os.path.join(dest, "libs")
            jars = [os.path.join(dest, "classes.jar")] + (
                [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
                if os.path.isdir(libs) else [])
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for e in z.namelist():
                            # Kotlin finds top-level functions (the -ktx extensions) through
                            # the jars' META-INF/*.kotlin_module files.
                            if (e.endswith(".class") and not e.startswith("META-INF")) \
                                    or e.endswith(".kotlin_module"):
                                z.extract(e, classes)
            # aapt v1 wants <item type="id"> where newer AARs write <id>
            for root, _, files in os.walk(os.path.join(dest, "res")):
                for f in files:
                    if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                        p = os.path.join(root, f)
                        text = open(p, encoding="utf-8").read()
                        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                        if fixed != text:
                            open(p, "w", encoding="utf-8").write(fixed)
            open(stamp, "w").close()
        r = os.path.join(dest, "res")
        m = os.path.join(dest, "AndroidManifest.xml")
        if os.path.isdir(r) and os.listdir(r) and os.path.exists(m):
            pkg = re.search(r'package="([^"]+)"', open(m, encoding="utf-8").read()).group(1)
            res_dirs.append(r)
            packages.append(pkg)
    return res_dirs, packages


def run_aapt(res_dirs, packages):
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "-J", gen, "-M", manifest, "-S", res]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["--auto-add-overlay", "-I", framework, "-F", apk]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)


def write_test_config():
    d = os.path.join(build, "test-classes", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_merged_resources=%s\n" % res)
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=yo.app\n")


def link_sources():
    """Each line of the list: a folder under src/main/java whose own files (not its subfolders)
    are built, or a single file; '!path' leaves a file out; '#' starts a comment."""
    sel = os.path.join(build, "selected-src")
    shutil.rmtree(sel, ignore_errors=True)
    wanted, left_out, folders = [], set(), set()
    for line in open(sources_list, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if not line:
            continue
        if line.startswith("!"):
            left_out.add(line[1:].strip())
            continue
        p = os.path.join(java, line)
        if os.path.isdir(p):
            wanted += [os.path.join(line, f) for f in sorted(os.listdir(p))
                       if f.endswith((".java", ".kt")) and os.path.isfile(os.path.join(p, f))]
        elif os.path.isfile(p):
            wanted.append(line)
        else:
            sys.exit("android_prep: %s names no folder or file under src/main/java" % line)
    for rel in wanted:
        if rel in left_out:
            continue
        folders.add(os.path.dirname(rel))
        dest = os.path.join(sel, rel)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        if not os.path.exists(dest):
            os.symlink(os.path.join(java, rel), dest)
    return folders


def link_tests(selected_folders):
    """A test comes in when the folder of its package is in the build (the launcher and the test
    placeholders of SDK classes always)."""
    tests = os.path.join(base, "src", "test", "java")
    sel = os.path.join(build, "selected-test-src")
    shutil.rmtree(sel, ignore_errors=True)
    for dp, _, fs in os.walk(tests):
        rel_dir = os.path.relpath(dp, tests)
        if rel_dir not in selected_folders and rel_dir not in (os.path.join("yo", "app", "start"), os.path.join("android", "app", "wallpaper")):
            continue
        for f in fs:
            if f.endswith((".java", ".kt")):
                dest = os.path.join(sel, rel_dir, f)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                os.symlink(os.path.join(dp, f), dest)


res_dirs, packages = unpack_aars()
run_aapt(res_dirs, packages)
write_test_config()
link_tests(link_sources())
