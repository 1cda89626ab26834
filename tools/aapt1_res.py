#!/usr/bin/env python3
"""Rewrites a library's res/values*/*.xml in place for aapt v1: <id name="x"/> becomes
<item type="id" name="x"/>, a framework attr is named without a format, and an attr listed twice in one declare-styleable is kept once."""
import pathlib, re, sys

def fix(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    def styleable(m):
        seen, out = set(), []
        for line in m.group(0).split('\n'):
            a = re.search(r'<attr name="([^"]+)"\s*/>', line)
            if a and a.group(1) in seen:
                continue
            if a:
                seen.add(a.group(1))
            out.append(line)
        return '\n'.join(out)
    return re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)

for f in pathlib.Path(sys.argv[1]).glob('values*/*.xml'):
    t = f.read_text(encoding='utf-8')
    n = fix(t)
    if n != t:
        f.write_text(n, encoding='utf-8')
