#!/usr/bin/env python3
"""Writes values/public.xml for a resource folder: every resource that the folder defines, pinned to its id in R.java.

Usage: public.py R.java RES_DIR > RES_DIR/values/public.xml
"""
import os, re, sys
import xml.etree.ElementTree as ET

r_java, res = sys.argv[1], sys.argv[2]
ids, kind = {}, None
for line in open(r_java, encoding='utf-8'):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.search(r'static final int (\w+) = (0x[0-9a-fA-F]+);', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = m.group(2)

VALUE_TYPES = {'string-array': 'array', 'integer-array': 'array', 'array': 'array'}
defined, layout_ids = set(), set()
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for name in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, name)
        if kind != 'values':
            defined.add((kind, name.split('.')[0]))
        if not name.endswith('.xml') or name == 'public.xml':
            continue
        text = open(path, encoding='utf-8').read()
        layout_ids.update(re.findall(r'@\+id/(\w+)', text))
        if kind != 'values':
            continue
        root = ET.fromstring(text)
        for el in list(root) + [a for s in root.findall('declare-styleable') for a in s.findall('attr')]:
            name = el.attrib.get('name', 'android:')
            if el.tag in ('public', 'declare-styleable') or name.startswith('android:'):
                continue
            tag = el.attrib.get('type', el.tag) if el.tag == 'item' else el.tag
            defined.add((VALUE_TYPES.get(tag, tag), name))

print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
for name in sorted(layout_ids - {n for k, n in defined if k == 'id'}):
    print('    <item type="id" name="%s"/>' % name)
    defined.add(('id', name))
for kind, name in sorted(defined):
    rid = ids.get((kind, name.replace('.', '_')))
    if rid is None:
        sys.stderr.write('public.py: %s/%s is not in R.java\n' % (kind, name))
        continue
    print('    <public type="%s" name="%s" id="%s"/>' % (kind, name, rid))
print('</resources>')
