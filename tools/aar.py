#!/usr/bin/env python3
"""Takes the AARs apart for a Maven build with Debian's aapt (API 29).

  aar.py prepare AAR_DIR OUT [--classes DIR | --jars DIR]
      unpacks every *.aar of AAR_DIR: its classes (classes.jar and libs/*.jar) go into DIR (unzipped) or are
      copied to DIR as jars; its res/ is copied to OUT/res/<aar> with the changes old aapt needs; its assets/
      go to OUT/assets; OUT/packages lists the libraries' packages in the order the res folders are linked.
  aar.py link OUT MANIFEST APP_RES GEN APK
      runs aapt over APP_RES (if it exists) and the prepared library res: R.java for the app and each library
      package (androidx.cardview excepted: the source tree has its R) into GEN, resource APK with assets to APK
      (none if APK is -).
"""
import io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
NO_R = {'androidx.cardview'}
# libraries that others override come last, so a dependent library's value of a shared name wins
LAST = ['androidx.core', 'androidx.appcompat']


def unzip_classes(jar_bytes_or_path, dest):
    with zipfile.ZipFile(jar_bytes_or_path) as z:
        for n in z.namelist():
            if n.endswith('/') or n.endswith('module-info.class') or n.startswith('META-INF/versions/') \
                    or n == 'META-INF/MANIFEST.MF':
                continue
            p = os.path.join(dest, n)
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, 'wb') as f:
                f.write(z.read(n))


def patch_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<macro\s+name="[^"]+"\s*>[^<]*</macro>', '', text)
    text = re.sub(r'<attr\s+name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)

    def attr(m):
        tag = m.group(0)
        if re.search(r'name="android:', tag):
            tag = re.sub(r'\s+format="[^"]*"', '', tag)
        return tag
    text = re.sub(r'<attr\s[^>]*>', attr, text)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    return text


def prepare(aar_dir, out, classes=None, jars=None):
    aars = sorted(f for f in os.listdir(aar_dir) if f.endswith('.aar'))
    shutil.rmtree(os.path.join(out, 'res'), ignore_errors=True)
    shutil.rmtree(os.path.join(out, 'assets'), ignore_errors=True)
    os.makedirs(os.path.join(out, 'assets'), exist_ok=True)
    for d in (classes, jars):
        if d:
            os.makedirs(d, exist_ok=True)
    pkgs, files = [], {}
    for f in aars:
        name = f[:-4]
        with zipfile.ZipFile(os.path.join(aar_dir, f)) as z:
            names = z.namelist()
            for n in names:
                if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                    if classes:
                        unzip_classes(io.BytesIO(z.read(n)), classes)
                    if jars:
                        tgt = os.path.join(jars, name + ('' if n == 'classes.jar' else '-' + os.path.basename(n)[:-4]) + '.jar')
                        with open(tgt, 'wb') as o:
                            o.write(z.read(n))
                elif n.startswith('assets/') and not n.endswith('/'):
                    p = os.path.join(out, n)
                    os.makedirs(os.path.dirname(p), exist_ok=True)
                    with open(p, 'wb') as o:
                        o.write(z.read(n))
            pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            res = {}
            for n in names:
                m = re.match(r'res/([^/]+)/([^/]+)$', n)
                if not m:
                    continue
                v = re.search(r'-v(\d+)(-|$)', m.group(1))
                if v and int(v.group(1)) >= 30:
                    continue
                res[n] = z.read(n)
        if res:
            files[name] = (pkg, res)
        if res and pkg not in pkgs:
            pkgs.append(pkg)
    # macros (material): @macro/m is replaced by the macro's value
    macros = {}
    for pkg, res in files.values():
        for n, data in res.items():
            if n.endswith('.xml') and '/values' in n:
                for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>([^<]*)</macro>', data.decode('utf-8')):
                    macros[m.group(1)] = m.group(2).strip()
    for name, (pkg, res) in files.items():
        for n, data in res.items():
            p = os.path.join(out, 'res', name, n[4:])
            os.makedirs(os.path.dirname(p), exist_ok=True)
            if n.endswith('.xml'):
                t = data.decode('utf-8')
                t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
                if '/values' in n:
                    t = patch_values(t)
                else:
                    t = t.replace('"@id/', '"@+id/')
                data = t.encode('utf-8')
            with open(p, 'wb') as o:
                o.write(data)
    order = sorted(files, key=lambda n: LAST.index(files[n][0]) if files[n][0] in LAST else -1)
    with open(os.path.join(out, 'packages'), 'w') as o:
        for name in order:
            o.write('%s %s\n' % (name, files[name][0]))


def link(out, manifest, app_res, gen, apk):
    libs = [l.split() for l in open(os.path.join(out, 'packages'))]
    extra = []
    for _, p in libs:
        if p not in NO_R and p not in extra:
            extra.append(p)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen, '-M', manifest,
           '-I', FRAMEWORK, '--extra-packages', ':'.join(extra)]
    if apk != '-':
        cmd += ['-F', apk, '-A', os.path.join(out, 'assets')]
        os.makedirs(os.path.dirname(os.path.abspath(apk)), exist_ok=True)
    if app_res and os.path.isdir(app_res):
        cmd += ['-S', app_res]
    for name, _ in libs:
        cmd += ['-S', os.path.join(out, 'res', name)]
    os.makedirs(gen, exist_ok=True)
    return subprocess.call(cmd)


if __name__ == '__main__':
    a = sys.argv[1:]
    if a and a[0] == 'prepare' and len(a) in (3, 5):
        kw = {}
        if len(a) == 5:
            kw[{'--classes': 'classes', '--jars': 'jars'}[a[3]]] = a[4]
        prepare(a[1], a[2], **kw)
    elif a and a[0] == 'link' and len(a) == 6:
        sys.exit(link(*a[1:]))
    else:
        sys.exit(__doc__)
