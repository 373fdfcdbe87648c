#!/usr/bin/env python3
"""Generate the placeholder resources of the game in src/main/resources/data.
All binary formats are big-endian, laid out exactly as the readers in GameState/GameCanvas parse them.
Run:  python3 tools/makedata.py [outdir]
"""
import os, struct, sys, zlib

ROOT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'data')

def w(rel, data):
    p = os.path.join(ROOT, rel)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)

def with_len(body):            # 4-byte total length (itself included) + body
    return struct.pack('>i', len(body) + 4) + body

# ---- Format A: readBytes / readShorts / readInts --------------------------------
def fmtA(vals, size, stride):
    code = {1: 'b', 2: 'h', 4: 'i'}[size]
    body = struct.pack('>i', len(vals)) + b''.join(struct.pack('>' + code, v) for v in vals)
    body += struct.pack('>b', stride)
    return with_len(body)
def A_bytes(vals, stride): return fmtA(vals, 1, stride)
def A_shorts(vals, stride): return fmtA(vals, 2, stride)
def A_ints(vals, stride): return fmtA(vals, 4, stride)

# ---- Format B: readByteTable / readShortTable -------------------------------------
def B_bytes(rows):
    body = struct.pack('>i', len(rows))
    for r in rows:
        body += struct.pack('>b', len(r)) + b''.join(struct.pack('>b', v) for v in r)
    return with_len(body)
def B_shorts(rows):
    body = struct.pack('>i', len(rows))
    for r in rows:
        body += struct.pack('>b', len(r)) + b''.join(struct.pack('>h', v) for v in r)
    return with_len(body)

def shorts(vals): return b''.join(struct.pack('>h', v) for v in vals)

# ---- texts ---------------------------------------------------------------------------
def text(rel, lines):
    w(rel, '\r\n'.join(lines).encode('utf-8'))

# ---- PNG -----------------------------------------------------------------------------
def _chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)

def png_rgba(wd, ht, rgba):
    raw = b''.join(b'\x00' + bytes(rgba) * wd for _ in range(ht))
    return (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', wd, ht, 8, 6, 0, 0, 0))
            + _chunk(b'IDAT', zlib.compress(raw)) + _chunk(b'IEND', b''))

def png_indexed(wd, ht, palette):
    """Colour type 3; PLTE directly after IHDR, so palette bytes start at offset 41
    (what GameCanvas.loadCharImage overwrites)."""
    raw = b''.join(b'\x00' + b'\x00' * wd for _ in range(ht))   # every pixel = index 0
    return (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', wd, ht, 8, 3, 0, 0, 0))
            + _chunk(b'PLTE', palette) + _chunk(b'IDAT', zlib.compress(raw)) + _chunk(b'IEND', b''))

def container(pngs):
    """GameCanvas.loadSplitImages: int count, count int lengths, then bytes each stored +7."""
    out = struct.pack('>i', len(pngs)) + b''.join(struct.pack('>i', len(p)) for p in pngs)
    for p in pngs:
        out += bytes((b + 7) & 0xff for b in p)
    return out

# ======================================================================================
NPC = 36                 # GameData.labelStrings 00..35
SEQ_POS = 256            # sequenceStarts entries per npc (Layer.spawn uses positions like 72/74)
LEVELS = 10              # slotRequired = new int[10]; toll.data has one record per level
MAPS = 3                 # maps per chapter: base camp 0, map 1 and the boss's map 2, joined by doors
SPRITE_GROUP = 7         # image group used by every sprite frame record (kept loaded in play)
UI_GROUP = 43            # image group used by every ui.data record
SUBIMAGES = 256          # rects per image group (all the same 16x16 cell)
HEROES = (0, 37, 39)     # GameState.charFrames: actionRows rows of the three heroes

# ---------------------------------------------------------------- /data/npc/NN.data
STRIKES = (10, 11, 12, 13, 28)   # positions that strike (a hit frame, and recoil for an enemy a hero strikes); 24-26 are release poses
def npc_file(i):
    # frame 0: body only; frame 1: body + attack box; frame 2: no box (four equal offsets)
    hit = [0, 0, 0, 0, -10, -50, 40, -10, 0, 0, 0, 0]   # 3 frames x 4 (left, top, right, bottom)
    hurt = [-10, -50, 10, 0, -10, -50, 10, 0, 0, 0, 0, 0]
    recs = [SPRITE_GROUP, 0, 8, -16, 0] * 3             # 3 records x 5: group,img,dx,dy,transform
    frect = [0, 5, 10, 15]                              # frame k -> records [frect[k], frect[k+1])
    # runs of (frameIndex, ticks) per position: an attack state strikes on one tick only, after 1
    # tick for a hero (seq 0-2) and 6 for an enemy, so the hero can strike first; the hurt state 5
    # reels 4 ticks with no box; the recoil state 4 lasts 6 ticks
    wind = 1 if i in (0, 1, 2) else 6
    ftab, seqs = [], [0]                                # position c -> run [seqs[c], seqs[c+1])
    for k in range(SEQ_POS):
        if k in STRIKES:
            ftab += [0, wind, 1, 1, 0, 2]
        else:
            ftab += [2, 4] if k == 5 else [0, 6] if k == 4 else [0, 3]
        seqs.append(len(ftab) // 2)
    body = b''
    body += struct.pack('>h', -(len(hit) // 4)) + shorts(hit)
    body += struct.pack('>h', -(len(hurt) // 4)) + shorts(hurt)
    body += struct.pack('>h', -(len(recs) // 5)) + shorts(recs)
    body += struct.pack('>h', -len(frect)) + shorts(frect)
    body += struct.pack('>h', -(len(ftab) // 2)) + shorts(ftab)
    body += struct.pack('>h', -len(seqs)) + shorts(seqs)
    return with_len(body)

for i in range(NPC):
    w('npc/%02d.data' % i, npc_file(i))

# ---------------------------------------------------------------- /data/other/ui.data
UI_BLOCKS, UI_RECS = 64, 20
offs, recs = [], []
for b in range(UI_BLOCKS + 1):
    offs.append(min(b, UI_BLOCKS) * UI_RECS * 5)
for b in range(UI_BLOCKS):
    for r in range(UI_RECS):
        recs += [UI_GROUP, 0, 20 + (r % 5) * 24, 40 + (r // 5) * 16, 0]
body = struct.pack('>i', len(offs)) + shorts(offs) + struct.pack('>i', len(recs)) + shorts(recs)
w('other/ui.data', with_len(body))

# ---------------------------------------------------------------- music
mlist = [99] * 60
for s in (0, 1, 2, 3, 4, 5, 6, 7, 9):
    mlist[s] = 0
mlist[8] = 3
w('mid/mlist.data', A_bytes(mlist, 1))
def midi():
    trk = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,
                 0x00, 0x90, 0x3C, 0x40, 0x60, 0x80, 0x3C, 0x40,
                 0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
for t in range(10):
    w('mid/0%d.mid' % t, midi())

# ---------------------------------------------------------------- /data/dat (loading step 4)
# act.data and man.data: written identically so that either reading (actionRows, 6 per row,
# or nextStates, 29 per sequence) is safe: every value is a valid npc id / sequence position.
act = [0] * (NPC * 29)
for r in range(40):
    seq = r if r < NPC else 0
    if r == 37: seq = 1
    if r == 39: seq = 2
    row = [seq, 0, 0, 4, 0, 0 if r in (8, 22) else 1]   # seq id, action type, -, move speed, -, gravity (category: 0 starts a boss battle; boss 8 turns into 22 at low energy)
    act[r * 6:r * 6 + 6] = row
w('dat/act.data', A_bytes(act, 6))
w('dat/man.data', A_bytes(act, 29))
w('dat/move.data', A_shorts([1 if s == 4 else -1 for s in range(29)] * NPC, 29))   # per animIndex: moveR row or -1; state 4 moves by its recoil
w('dat/moveR.data', B_bytes([[2, 2, 2, 2], [0, 0]]))
w('dat/y.data', A_shorts([-1] * (NPC * 29), 29))           # per animIndex: yR row or -1
w('dat/yR.data', B_bytes([[0, 0, 0, 0]]))
w('dat/bang_base.data', B_bytes([[10, 11, 12, 13, 10, 11, 12, 13] if k == 2 else [0, 0, 0, 0] for k in range(NPC)]))   # row 2 (a_e_p): the hero's kung-fu, attack states
w('dat/bang.data', A_bytes(list(range(29)) * NPC, 29))     # nextStates: per animIndex (29 a sequence) the start position
# resp: per sprite x (state - 10): an enemy struck by a hero's attack state gets animDefaults[2] = 7,
# the recoil (state 4); 0 (animDefaults 0) leaves it, and for an enemy's strike picks the hero's hurt state 5
w('dat/resp.data', A_bytes([2 if q < 3 and s + 10 in STRIKES else 0 for q in range(NPC) for s in range(29)], 29))
w('dat/a_e_b.data', A_shorts([-1] * (NPC * 29), 6))       # per animIndex: path id or -1
w('dat/a_e_m.data', A_shorts([0] + [1] * 80, 1))           # path offsets (n+1 entries): path 0 one record, paths 1-79 (kung-fu effects 13 + hero*10 + level) empty
w('dat/a_e.data', A_shorts([999, 0, 0, 0, 0], 5))          # one path record of STRIDE 5
w('dat/a_e_p.data', A_bytes([2] * 256, 1))
# f.data: stat formula records of 4: a + b*stat(c)*stat(d); codes 9/10 = hero level
f = []
for k in range(8):
    f += [10, 1, 10, 1] if k != 1 else [0, 0, 1, 1]
w('dat/f.data', A_shorts(f, 4))
w('dat/man_1.data', A_shorts([0, 0, 0, 0, 5, 30, 50, 10] * NPC, 8))   # per hero sprite: [4] power a tick below [5]% energy, [6] a hit landed, [7] a hit taken
FOOD = (30, 50, -100, 0)   # food entries' prop [1]: heal 30% and 50%, -100 power full, 0 life and power full
prop = []
for k in range(30):
    prop += [k % 4, 100 + 10 * k, 10, 10, 0, 0, 0, 0] if k < 26 else [4, FOOD[k - 26], 10, 10, 0, 0, 0, 0]   # rows 26-29: food (heal %, power, both), past the items (0-20) and cards (21-25)
w('dat/prop.data', A_ints(prop, 8))
w('dat/parry.data', A_bytes([0] * (NPC * 2), 2))
# d1: per dialogue event: [0] kind (1: started by code, never by a task's trigger), [1] chain, [2] map, [3] left speaker, [4] -, [5] right speaker
w('dat/d1.data', A_shorts([1, -1, -1, 0, 0, 1, 0, 0] * NPC, 8))
w('dat/cart1.data', A_shorts([0] * (20 * 7), 7))
w('dat/cart2.data', A_shorts([0] * (20 * 2), 2))
w('dat/d2.data', B_shorts([[-4 * k, 4 * k + 1, -(4 * k + 2), 4 * k + 3] for k in range(20)]))   # pages: dialog.xtx line, negated for the left speaker
w('dat/e_icon.data', A_bytes([0] * 64, 1))
w('dat/shot.data', A_bytes([2] * 80, 1))                     # GameData.shotTypes: drawing layer per effect kind
w('dat/aia.data', A_bytes([30] * (NPC * 3), 3))           # per action type x level: chance of attacking (state 7) rather than waiting (2)
w('dat/ain1.data', A_bytes(list(range(9)) * NPC, 9))        # per seq x AI state: ain2 row (state s uses row s)
# ain2 rows: the actor states each AI state plays: 0 idle, 1 walk to the hero, 2 wait (12 ticks), 3 back off, 7 attack (10) then idle
w('dat/ain2.data', B_bytes([[0], [1, 1, 1, 1], [0, 0, 0, 0], [1, 1], [1], [0], [0], [10, 0], [0]]))

# ---------------------------------------------------------------- routing / levels
# toll.data: one record per level: [0] -, [1] tile image group, [2] first task, [3] task count,
# [4..7] /data/ch palette ids for groups 15,16,17,21, [8] /data/pic/b/N.png (-1 none), [9] -
# Tasks as the new game's achievements open them: chapter 1 has task 0, chapter L+1 tasks 7L-6.. (7).
TASKS = 64
def chapter_of(k):
    return 0 if k == 0 else (k - 1) // 7 + 1
toll = []
for L in range(LEVELS):
    toll += [L, 28, 0 if L == 0 else 7 * L - 6, 1 if L == 0 else 7, 0, 1, 2, 3, 0, 0]
w('dat/toll.data', A_bytes(toll, 10))
pos = []
for L in range(LEVELS):
    pos += [40, 170, 0]                  # start x, start y, facing
w('dat/pos.data', A_shorts(pos, 3))
w('dat/earth.data', A_ints([0] * 16, 1))
for L in range(LEVELS):
    w('dat/gx%d.data' % L, A_bytes([0] * (MAPS * 8), 8))
    w('dat/r%d.data' % L, A_bytes([50, 20, 0] * 16, 3))     # per lane / action type: reach x, reach y, -
    flop = []                             # entry per lane (15: crates): [0] drop count, [1..10] drop ids (69 money), [11..12] low-energy ids
    for k in range(16):
        flop += [1] + [29 if k == 15 else 69] * 10 + [29, 29]
    w('dat/flop%d.data' % L, A_bytes(flop, 13))
    man = []
    for e in range(14):                   # speed, attack, defense(!=0), exp, drop value, ...
        man += [3, 10 + L * 5, 25 + L * 5, 10, 5, 0, 0, 0]
    w('dat/man%d.data' % L, A_ints(man, 8))
up_arm = []
for k in range(7):                        # [1] attack, [2] defense (!=0), [3] hp, [5] exp req, [6] attr, [7] gold
    up_arm += [k, 10 + 5 * k, 10 + 5 * k, 100 + 20 * k, 0, k, 0, 100 * k]
w('dat/up_arm.data', A_ints(up_arm, 8))
w('dat/up_kungfu.data', A_ints(sum(([k, k, 0 if k <= 1 else k, 100 * k, 0, 0] for k in range(10)), []), 6))   # [1] level, [2] material, [3] gold needed
w('dat/up_food.data', A_ints(sum(([k, 10, 10, 51 + k, max(FOOD[k], 0), 50 * (k + 1), 0, 0] for k in range(4)), []), 8))   # [3] item id (prop row + 25), [4] heal % shown, [5] price
w('dat/up_girl.data', A_ints(sum(([k, 10, 10, 80 * (k + 1), 0, 50, 0] for k in range(4)), []), 7))   # [3] price, [5] % shown (applyBuffs adds half), [6] head.xtx name
# tasks: 7 ints: [0] first t_c row, [1] goal rows, [2] exp, [3] gold, [4] card (21-25, -1 none), [5] alt card, [6] map file
# Hero select unlocks hero 1 at five cards 21 and hero 2 at five cards 23 (hitCounters[0], [2]):
# 21 from tasks of chapters 1-3 (chapter 2's last one among them), 23 from chapters 4-6 (chapter 5's last)
CARDS = {0: 21, 3: 21, 5: 21, 7: 21, 14: 21, 21: 23, 24: 23, 26: 23, 28: 23, 35: 23}
task = []
for k in range(TASKS):
    task += [k, 1, 50, 100, CARDS.get(k, -1), -1, chapter_of(k) * 10]
w('dat/task.data', A_ints(task, 7))
tc = []
for k in range(TASKS):
    tc += [1, 0, 2]                       # type 1 (kill), enemies of lane 0 (the map's own), count 2
w('dat/t_c.data', A_bytes(tc, 3))

# /data/map/m{L}.data (loadStage2): raw blocks, counts are shorts
def map_data():
    b = b''
    b += struct.pack('>h', MAPS)          # weightTable/levelInfo: MAPS x 10 shorts
    for m in range(MAPS):
        # width, height, walkable band top and bottom (y), background, tileset, time, tab, -, -
        # (GameCanvas.drawTileRow reads the same pairs as tile ranges [start,end) of layers 0-4:
        # only layer 1, tiles 150-199, is non-empty: the ground under the walkable band)
        b += shorts([352, 208, 150, 200, 0, 0, 0, 0, 0, 0])
    b += struct.pack('>h', 2) + shorts([0] * 14)           # spriteFrames [2][7]
    tiles = [0, -100, 0, 0] * 150 + sum(([(k % 22) * 16, 150 + (k // 22) * 16, 0, 0] for k in range(50)), [])
    b += struct.pack('>h', len(tiles)) + shorts(tiles)     # tiles (x, y, image, -)
    b += struct.pack('>h', 4) + b'\x00' * 4                # groupCodes (bytes)
    b += struct.pack('>h', 2) + shorts([16, 16])           # tile sizes (w, h)
    # doors: per map rows of 11: [0]=1, [1..4] rect, [5] target door, [6] target map, [7] -, [8] side
    # map 0 (base camp) <-> map 1 (two enemies) <-> map 2 (the boss)
    left, right = [1, 0, 120, 22, 208], [1, 330, 120, 352, 208]
    doors = [[right + [0, 1, 0, 2, 0, 0]],
             [left + [0, 0, 0, 0, 0, 0], right + [0, 2, 0, 2, 0, 0]],
             [left + [1, 1, 0, 0, 0, 0]]]
    b += struct.pack('>h', MAPS)
    for d in doors:
        b += struct.pack('>h', len(d)) + b''.join(shorts(r) for r in d)
    b += struct.pack('>h', MAPS)                           # levelScripts: per map, no rows
    for m in range(MAPS): b += struct.pack('>h', 0)
    b += struct.pack('>h', MAPS)                           # mapSpots: base camp has five straw men first (type 2, kind 1:
    b += struct.pack('>h', 10)                             # map items 0-4, struck, they break and drop; the tutorial waits for 2-4)
    for i in range(5): b += shorts([1, 60 + i * 50, 160, 2, 0, 0, 0, 0, 0, 0])
    # and four shop spots (type 2: kind 12, x, y, 2, -, -, npc code, action 24/26/27/28, no dialog, girl slot 98)
    for i, act in enumerate((24, 26, 27, 28)): b += shorts([12, 60 + i * 40, 200, 2, 0, 0, i, act, 0, 98])
    b += shorts([12, 20, 170, 2, 0, 0, 0, 25, 0, 0])       # the task giver (action 25) beside the spawn point
    for m in range(1, MAPS): b += struct.pack('>h', 0)
    b += struct.pack('>h', 4) + shorts([0, 0, 0, 0])       # comboTable
    return with_len(b)

def en_file(groups):
    b = struct.pack('>h', len(groups))
    for g in groups:
        b += struct.pack('>h', len(g))
        for r in g:
            b += shorts(r)
    return with_len(b)

# enemy row: [0] type (actionRows row), [1] x, [2] y, [3] -, [4] facing, [5] hit damage, [6..9] -
for L in range(LEVELS):
    w('map/m%d.data' % L, map_data())
    m1 = [[6, 200, 170, 0, 1, 5, 0, 0, 0, 0], [7, 260, 180, 0, 1, 5, 0, 0, 0, 0]]
    m2 = [[8, 250, 170, 0, 1, 10, 0, 0, 0, 0]]      # boss
    w('map/m%02d.en' % (L * 10), en_file([[], m1, m2]))
    w('map/m%dX.en' % L, en_file([[]]))                 # one empty random group: only the map's own enemies

# ---------------------------------------------------------------- prologue cutscene
# step, opcode, arg: 8 end step, 0 colour, 1 text line, 2 loads zero0.data, 3 plays it (and from then 0 skips)
zero = [0, 8, 60,  0, 0, 0,  0, 1, 0,  0, 2, 0,  0, 3, 0,  20, 1, 1,  20, 3, 0,  40, 1, 2,  40, 3, 0]
w('dat/zero.data', A_ints(zero, 3))
body = struct.pack('>i', 3) + shorts([0, 5, 10]) + struct.pack('>i', 10) + shorts([35, 0, 0, 0, 0, 35, 0, 0, 0, 0])
w('other/zero0.data', with_len(body))

# ---------------------------------------------------------------- texts
def many(prefix, n=64):
    return ['%s%d' % (prefix, k) for k in range(n)]
chap = ['第%d章 长安' % (k + 1) for k in range(LEVELS)]
# notices by the code queued (17 is replaced by the chapter's title)
text('other/war.xtx', ['', '任务进行中', '没有存档', '该章节尚未开启', '金钱不足', '请向任务使者接受任务', '任务完成，请向任务使者复命',
                       '升级成功', '材料不足', '已达最高等级', '人物等级不足', '可以升级兵器了', '可以学习新武功了', '任务开始',
                       '购买成功', '该英雄尚未获得', '本次任务已购买', '', '请先回大本营交任务', '该任务尚未开启', '',
                       '游戏已保存', '', '交易成功', '现在用不上'])
prop = many('物品')
prop[21], prop[23], prop[44] = '秦琼马鞍', '杨林虎符', '金钱'   # the cards that unlock heroes 1 and 2, and money
text('other/prop.xtx', prop)
text('other/head.xtx', ['李靖', '哪吒', '秦琼', '杨戬', '杨林'] + many('人物'))   # hero select names hero n by line 2 + (n - 1) * 2
text('other/dialog.xtx', many('对话', 80))
text('other/tips.xtx', many('提示', 24))
text('other/desc.xtx', many('说明'))
text('other/map.xtx', chap)
text('other/arm.xtx', many('兵器'))
text('other/ss.xtx', ['提示：按5键攻击敌人。', '提示：按0键查看小地图。', '提示：完成任务可得金钱。'])
text('other/zero.xtx', ['很久以前……', '妖魔作乱。', '英雄出发了！'])
text('other/toll.xtx', ['%s|妖魔出现，前去讨伐。' % c for c in chap])
# help: five pages starting at lines 0, 7, 14, 24, 33 (GameCanvas.drawHelpMenu), each led by its title
text('other/help.xtx', ['操作说明', '2/8/4/6键：移动、选择', '5键：攻击、确定', '7键：特殊攻击', '9键：必杀', '0键：跳过、小地图',
                        '左软键确定，右软键返回',
                        '游戏中', '左软键：系统菜单', '右软键：人物菜单', '0键：看小地图、关提示', '打倒敌人可得金钱',
                        '完成任务可得奖励', '经验够了就能升级',
                        '人物菜单', '4/6键：切换四页', '属性页：2/8键翻看', '卡片页：2/8键翻看', '物品页：2/8键选物品',
                        '物品页：左软键买卖', '买卖：2/8键选买或卖', '数量：4/6键增减', '买价是卖价的两倍',
                        '任务页：左软键放弃',
                        '基地', '走到人物前按5键', '任务人：接任务', '兵器店：升级兵器', '功夫店：学功夫',
                        '食物店：买食物回血', '增益店：买增益', '功夫升级要用材料', '材料在物品页买',
                        '系统菜单', '继续：回到游戏', '音量：4/6键调节', '帮助：4/6键翻页', '选择章节：存档后选章',
                        '回到标题：存档后回标题', '右软键：回到游戏'])
text('other/man.xtx', many('招式'))
text('other/end.xtx', ['全剧终', '感谢游玩', '制作：某公司'])
text('other/cart.xtx', ['车马%d' % k for k in range(LEVELS)] + many('车'))
for L in range(LEVELS):
    text('task/toll%d.xtx' % L, ['%d.任务%d' % (j + 1, toll[L * 10 + 2] + j) for j in range(7)])
for k in range(TASKS):
    text('task/task%02d.xtx' % k, ['任务%d' % k, '去除妖', '消灭$%d个$妖怪。' % tc[k * 3 + 2], '任务：消灭$%d个$妖怪' % tc[k * 3 + 2], '妖怪:'])   # [3] minimap while running, [4] HUD label

# ---------------------------------------------------------------- pictures
w('pic/b.png', png_rgba(176, 16, (40, 40, 80, 255)))
w('pic/100.png', png_rgba(176, 208, (0, 0, 0, 255)))
w('pic/yes.png', png_rgba(30, 16, (0, 160, 0, 255)))
w('pic/no.png', png_rgba(30, 16, (160, 0, 0, 255)))
for k in range(5):
    w('pic/b/%d.png' % k, png_rgba(176, 60, (60, 90, 160, 255)))
w('pic/z/0.png', png_rgba(176, 208, (0, 0, 0, 255)))

PAL = bytes([200, 60, 60, 60, 200, 60])          # 2-entry palette
PACKED = (15, 16, 17, 21)
for g in range(49):
    col = ((g * 53) % 200 + 30, (g * 97) % 200 + 30, (g * 31) % 200 + 30, 255)
    if g in PACKED:
        p = png_indexed(16, 16, PAL)
    else:
        p = png_rgba(16, 16, col)
    w('pic/%02d.png' % g, container([p]))
    rects = shorts([0, 0, 16, 16] * SUBIMAGES)
    w('other/m%02d.data' % g, with_len(struct.pack('>h', -SUBIMAGES) + rects))
for c in range(8):                                # /data/ch palette files (same bytes as PLTE)
    w('ch/%02d.data' % c, with_len(PAL))

print('written to', ROOT)
