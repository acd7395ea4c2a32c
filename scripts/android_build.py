"""The Android part of the Maven build: what Gradle's Android plugin would do.

Unpacks the AARs that maven-dependency-plugin copied (target/aars/main, target/aars/test) into
the class folders, has Debian's aapt compile the app's and the libraries' resources into R.java
and a resource APK, tells Robolectric where that APK is, and makes the stand-in server's
certificate and the trust store that points the app at it.

Usage: python3 scripts/android_build.py TARGET_DIR
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
PACKAGE = "com.lorlalor"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n)]
        for name in jars:
            with z.open(name) as f, zipfile.ZipFile(f) as jar:
                for entry in jar.namelist():
                    if entry.endswith(".class") or re.fullmatch(r"META-INF/[^/]+\.kotlin_module", entry):
                        jar.extract(entry, dest)


def unpack_res(aar, dest):
    """Copies an AAR's res with the fix-ups Android 10's aapt needs; returns its package."""
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        for name in res:
            path = os.path.join(dest, name[len("res/"):])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(name)
            if name.endswith(".xml") and "/values" in name:
                text = data.decode()
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
                data = text.encode()
            with open(path, "wb") as f:
                f.write(data)
    return package, bool(res)


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    res_root = os.path.join(target, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    packages, res_dirs = [], []
    for kind, dest in (("main", classes), ("test", test_classes)):
        for aar in sorted(glob.glob(os.path.join(target, "aars", kind, "*.aar"))):
            unpack_classes(aar, dest)
            res_dir = os.path.join(res_root, os.path.basename(aar)[:-4])
            package, has_res = unpack_res(aar, res_dir)
            if package != PACKAGE and package not in packages:
                packages.append(package)
            if has_res:
                res_dirs.append(res_dir)

    # The APK that Robolectric reads also declares ui-test-manifest's ComponentActivity, which
    # createComposeRule() starts.
    with open(os.path.join(root, "src/main/AndroidManifest.xml")) as f:
        manifest = f.read().replace("${applicationId}", PACKAGE)
    manifest = manifest.replace(
        "</application>",
        '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n'
        "    </application>",
    )
    merged = os.path.join(target, "AndroidManifest.xml")
    with open(merged, "w") as f:
        f.write(manifest)
    gen = os.path.join(target, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(target, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--non-constant-id", "--auto-add-overlay",
               "-J", gen, "-M", merged, "-S", os.path.join(root, "src/main/res")]
    for res_dir in res_dirs:
        command += ["-S", res_dir]
    command += ["--extra-packages", ":".join(packages), "-I", FRAMEWORK, "-F", apk]
    subprocess.run(command, check=True)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={merged}\n"
                f"android_custom_package={PACKAGE}\n")

    make_certificate(os.path.join(target, "stubs"))


def make_certificate(dest):
    """A self-signed certificate for every host in stubs/hosts, trusted by the test JVM."""
    store = os.path.join(dest, "truststore.p12")
    if os.path.exists(store):
        return
    os.makedirs(dest, exist_ok=True)
    with open(os.path.join(root, "stubs", "hosts")) as f:
        hosts = sorted({h for line in f if not line.startswith("#") for h in line.split()[1:]})
    san = "subjectAltName=" + ",".join("DNS:" + h for h in hosts)
    key, cert = os.path.join(dest, "server.key"), os.path.join(dest, "server.crt")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-subj", "/CN=stand-in", "-addext", san, "-keyout", key, "-out", cert],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert,
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)


main()
