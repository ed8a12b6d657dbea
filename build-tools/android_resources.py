#!/usr/bin/env python3
"""Build step for Maven: unpacks the AARs that Maven copied, puts their classes on the class path
(target/classes, or the test folder for test-only AARs), makes their resources readable by
Debian's aapt (v1, linked against the API 29 framework-res.apk) and runs aapt once over the app
and every library. Writes the libraries' R classes and the binary resource package that
Robolectric reads. The app's own R.java is the committed one; aapt's copy is dropped.

Usage: android_resources.py <basedir>"""
import io
import re
import shutil
import subprocess
import sys
import zipfile
from pathlib import Path

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
base = Path(sys.argv[1])
target = base / "target"
work = target / "aar"
gen = target / "generated-sources" / "r"
out = target / "android"


def unpack_classes(aar: Path, into: Path):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            with zipfile.ZipFile(io.BytesIO(z.read(name))) as j:
                for entry in j.namelist():
                    if entry.endswith(".class") and not entry.startswith("META-INF/"):
                        j.extract(entry, into)


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True, check=True).stdout
    return set(re.findall(r"android:attr/(\w+):", dump))


def newer_than_29(folder: str) -> bool:
    m = re.search(r"-v(\d+)$", folder)
    return bool(m) and int(m.group(1)) >= 30


def inline_macros(text: str, macros: dict) -> str:
    return re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)


NEWER_ATTRS = set()


def newer_attr(name: str) -> str:
    NEWER_ATTRS.add(name)
    return '<attr name="android_%s"/>' % name


def fix_values(text: str, known: set, macros: dict) -> str:
    text = re.sub(r"<macro name=\"[^\"]+\">.*?</macro>", "", text, flags=re.S)
    text = inline_macros(text, macros)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:)", r"<attr \1", text)
    text = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item type="dimen" name="\1">\2</item>', text)
    unknown = lambda name: name not in known
    # A styleable entry for a framework attr newer than API 29 keeps its R field name
    # (Styleable_android_x) through a local attr named android_x.
    text = re.sub(r"<attr name=\"android:(\w+)\"\s*/>", lambda m: newer_attr(m.group(1)) if unknown(m.group(1)) else m.group(0), text)
    text = re.sub(r"<item name=\"android:(\w+)\"[^>]*>[^<]*</item>", lambda m: "" if unknown(m.group(1)) else m.group(0), text)
    text = re.sub(r"<item name=\"android:(\w+)\"\s*/>", lambda m: "" if unknown(m.group(1)) else m.group(0), text)
    return text


def fix_xml(text: str, known: set, layout: bool, macros: dict) -> str:
    text = inline_macros(text, macros)
    text = re.sub(r"\s+android:(\w+)=\"[^\"]*\"", lambda m: "" if m.group(1) not in known else m.group(0), text)
    if layout:
        text = text.replace('"@id/', '"@+id/')
    return text


def copy_res(src: Path, dest: Path, known: set):
    macros = {}
    for f in src.glob("values*/*.xml"):
        for name, value in re.findall(r"<macro name=\"([^\"]+)\">(.*?)</macro>", f.read_text("utf-8"), flags=re.S):
            macros[name] = value.strip()
    for folder in src.iterdir():
        if newer_than_29(folder.name):
            continue
        for f in folder.iterdir():
            to = dest / folder.name / f.name
            to.parent.mkdir(parents=True, exist_ok=True)
            if f.suffix != ".xml":
                shutil.copyfile(f, to)
            elif folder.name.startswith("values"):
                to.write_text(fix_values(f.read_text("utf-8"), known, macros), "utf-8")
            else:
                to.write_text(fix_xml(f.read_text("utf-8"), known, folder.name.startswith("layout"), macros), "utf-8")


def main():
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    out.mkdir(parents=True, exist_ok=True)
    known = framework_attrs()
    res_dirs, packages = [], []
    for aar in sorted((target / "aars").glob("*.aar")):
        unpack_classes(aar, target / "classes")
        lib = work / aar.stem
        with zipfile.ZipFile(aar) as z:
            z.extractall(lib)
        if (lib / "res").is_dir() and any((lib / "res").iterdir()):
            manifest = (lib / "AndroidManifest.xml").read_text("utf-8")
            packages.append(re.search(r"package=\"([^\"]+)\"", manifest).group(1))
            copy_res(lib / "res", work / "res" / aar.stem, known)
            res_dirs += ["-S", str(work / "res" / aar.stem)]
    for aar in sorted((target / "test-aars").glob("*.aar")):
        unpack_classes(aar, target / "test-aar-classes")
    compat = work / "res" / "newer-framework-attrs" / "values"
    compat.mkdir(parents=True)
    (compat / "attrs.xml").write_text("<resources>\n" + "".join(
        '    <attr name="android_%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>\n' % a
        for a in sorted(NEWER_ATTRS)) + "</resources>\n", "utf-8")
    res_dirs += ["-S", str(compat.parent)]
    gen.mkdir(parents=True, exist_ok=True)
    subprocess.run(["aapt", "package", "-f", "-M", str(base / "src/main/AndroidManifest.xml"),
                    "-I", FRAMEWORK, "--auto-add-overlay", "-S", str(base / "src/main/res"), *res_dirs,
                    "--extra-packages", ":".join(packages), "-m", "-J", str(gen),
                    "-F", str(out / "app.ap_"), "--non-constant-id"], check=True)
    (gen / "com/raltarel/app/R.java").unlink()


main()
