"""public_xml.py OUT RES_DIR...: pins each existing resource (not attrs) at the id the hand-written R.java files give."""
import glob, os, re, sys

out, dirs = sys.argv[1], sys.argv[2:]
files = [f for d in dirs for f in glob.glob(f"{d}/*/*")]
text = "".join(open(f, encoding="utf-8", errors="ignore").read() for f in files if f.endswith(".xml"))
stems = {(os.path.basename(os.path.dirname(f)).split("-")[0], os.path.basename(f).split(".")[0]) for f in files}


def exists(kind, name):
    if kind in ("string", "plurals"):
        return f'<{kind} name="{name}"' in text
    if kind == "id":
        return f"@+id/{name}\"" in text or f'type="id" name="{name}"' in text
    return (kind, name) in stems


pins = {}
for path in glob.glob("src/main/java/**/R.java", recursive=True):
    src = open(path, encoding="utf-8").read()
    for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", src, re.S):
        for name, value in re.findall(r"(\w+)(?: =|;\s*$)\s*(\d*)", body, re.M):
            value = value or (re.search(rf"\b{name} = (\d+);", body) or [None, ""])[1]
            if value and kind != "attr" and exists(kind, name):
                pins[(kind, name)] = int(value)

os.makedirs(os.path.dirname(out), exist_ok=True)
with open(out, "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for (kind, name), value in sorted(pins.items(), key=lambda p: p[1]):
        if kind == "id":
            f.write(f'    <item type="id" name="{name}"/>\n')
        f.write(f'    <public type="{kind}" name="{name}" id="0x{value:08x}"/>\n')
    f.write("</resources>\n")
