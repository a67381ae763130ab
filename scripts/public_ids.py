#!/usr/bin/env python3
"""Copies src/main/res to target/res and adds values/public.xml and values/ids.xml, so that aapt gives
every resource the number that R.java (kept as committed) has: a public line per resource that the res
folder holds, and an id item (with its public line) for every id of R.java."""
import os, re, shutil, sys

root = sys.argv[1] if len(sys.argv) > 1 else '.'
src = os.path.join(root, 'src/main/res')
out = os.path.join(root, 'target/res')
r_java = os.path.join(root, 'src/main/java/com/brirovik/doctor/activity/R.java')

shutil.rmtree(out, ignore_errors=True)
shutil.copytree(src, out)

numbers = {}
kind = None
for line in open(r_java, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+)=(0x[0-9a-f]+);', line)
    if m and kind != 'styleable':
        numbers[(kind, m.group(1))] = m.group(2)

present = set()
for folder in os.listdir(src):
    kind = folder.split('-')[0]
    for name in os.listdir(os.path.join(src, folder)):
        if kind == 'values':
            text = open(os.path.join(src, folder, name), encoding='utf-8').read()
            for tag, res in re.findall(r'<(string|color|dimen|array|string-array|style|attr)\s+name="([^"]+)"', text):
                present.add(({'string-array': 'array'}.get(tag, tag), res.replace('.', '_')))
        else:
            present.add((kind, name.split('.')[0]))

public = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
ids = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for (kind, name), number in sorted(numbers.items(), key=lambda kv: kv[1]):
    if kind == 'id':
        ids.append('    <item type="id" name="%s"/>' % name)
    elif (kind, name) not in present:
        continue
    public.append('    <public type="%s" name="%s" id="%s"/>' % (kind, name, number))
for lines, name in ((public, 'public.xml'), (ids, 'ids.xml')):
    lines.append('</resources>')
    with open(os.path.join(out, 'values', name), 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')
