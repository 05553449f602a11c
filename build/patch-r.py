#!/usr/bin/env python3
"""Gives each generated R back the android:lStar entry of ColorStateListItem.

aapt 1 links against API 29 resources, which lack android:lStar (API 31), so the build drops that attribute
from the AARs' resources. androidx.core still reads R.styleable.ColorStateListItem_android_lStar, and the
Android 15 run time knows the attribute: put its id back into the sorted array and re-number the indices."""
import os, re, sys

L_STAR = 0x01010647  # android.R.attr.lStar

for folder, _, files in os.walk(sys.argv[1]):
    for name in files:
        if name != 'R.java':
            continue
        path = os.path.join(folder, name)
        text = open(path).read()
        m = re.search(r'public static final int\[\] ColorStateListItem = \{([^}]*)\};', text)
        if not m or 'ColorStateListItem_android_lStar' in text:
            continue
        ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(1))]
        at = sum(1 for i in ids if i < L_STAR)
        ids.insert(at, L_STAR)
        text = text[:m.start(1)] + ' ' + ', '.join('0x%08x' % i for i in ids) + ' ' + text[m.end(1):]
        def renumber(f):
            index = int(f.group(2))
            return f.group(1) + str(index + 1 if index >= at else index)
        text = re.sub(r'(public static final int ColorStateListItem_\w+\s*=\s*)(\d+)', renumber, text)
        text = text.replace('public static final int ColorStateListItem_android_alpha',
                            'public static final int ColorStateListItem_android_lStar = %d;\n    '
                            'public static final int ColorStateListItem_android_alpha' % at, 1)
        open(path, 'w').write(text)
