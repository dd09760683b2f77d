#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: fonts, labels, placeholder art and levels.

Run from the repository root:  python3 tools/make_resources.py

Every image is a blank placeholder: one flat colour, of the size the code needs. The label files
hold English text for every language. The 16 levels of the menu are plain rooms, each with the
two spawns, the exit door, a few bubbles and the level objects listed in LEVELS.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(data)


def png(w, h, rgba):
    """A w x h PNG of one colour (RGBA)."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\0" + bytes(rgba) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


# Colours: each kind of thing gets its own, so a screenshot shows where things are.
DM, PENFOLD, ENEMY, DOOR, SWITCH, TILE, LADDER, PLATFORM = (
    (245, 245, 245, 255), (60, 120, 255, 255), (220, 40, 40, 255), (150, 90, 30, 255),
    (240, 200, 0, 255), (40, 55, 80, 255), (210, 130, 40, 255), (150, 150, 150, 255))
HAZARD, VENT, TELEPORT, INFO, BUBBLE, UI, UI_DARK, POINTER = (
    (0, 230, 230, 255), (160, 60, 200, 255), (255, 0, 255, 255), (120, 220, 120, 255),
    (150, 220, 255, 255), (205, 170, 60, 255), (61, 130, 189, 255), (255, 255, 255, 90))


def frames(prefix, count, size, colour, left=False, first=0):
    out = {}
    for i in range(first, first + count):
        out["%s%d.png" % (prefix, i)] = (size, colour)
        if left:
            out["%s%d_left.png" % (prefix, i)] = (size, colour)
    return out


IMAGES = {}
# DM (ClimbingEnemy): flippable sets also have "_left" files.
for prefix, count, size in (("DM_stand_", 1, (16, 28)), ("DM_walk_", 8, (16, 28)), ("DM_dead_", 1, (24, 12)),
                            ("DM_kick_", 2, (50, 28)), ("DM_clamber_", 5, (16, 28)), ("DM_hit_", 1, (16, 28)),
                            ("DM_zip_up_", 3, (16, 30)), ("DM_zip_go_", 4, (16, 30)), ("DM_zip_gun_", 4, (20, 28)),
                            ("DM_zip_fire_", 6, (20, 28)), ("DM_carry_", 4, (16, 34)), ("DM_carry_bubble_", 4, (20, 38))):
    IMAGES.update(frames("/" + prefix, count, size, DM, left=True))
for name in ("DM_idle_0", "DM_climb_0", "DM_climb_2"):
    IMAGES["/%s.png" % name] = ((16, 28), DM)
for name in ("DM_throw_2", "DM_throw_4", "DM_throw_bubble_2", "DM_throw_bubble_4"):
    IMAGES["/%s.png" % name] = ((20, 34), DM)
IMAGES.update(frames("/DM_stars_", 3, (12, 6), SWITCH))
# Penfold (PenfoldActor).
IMAGES.update(frames("/Penfold_walk_", 6, (12, 18), PENFOLD))
IMAGES.update(frames("/Penfold_crawl_", 4, (16, 10), PENFOLD))
for name, size in (("Penfold_hit_0", (12, 18)), ("Penfold_dead_0", (18, 10)), ("Penfold_idle_0", (12, 18)),
                   ("Penfold_climb_0", (12, 18)), ("Penfold_climb_2", (12, 18)), ("Penfold_fly_0", (14, 18))):
    IMAGES["/%s.png" % name] = (size, PENFOLD)
IMAGES["/Penfold_bubble_6.png"] = ((26, 26), BUBBLE)
IMAGES["/penfold_cage.png"] = ((24, 26), LADDER)
for name in ("normal", "blink"):
    IMAGES["/penfold_cage_face_%s.png" % name] = ((10, 8), PENFOLD)
IMAGES.update(frames("/penfold_cage_face_yell_", 3, (10, 8), PENFOLD))
# Baddies.
for name, walk, size in (("pygmy", (0, 2), (14, 20)), ("eyeball", (0, 1, 2), (14, 14)),
                         ("alligator", (0, 2), (20, 14)), ("toad", (0, 2), (16, 14)), ("goo", (0, 2), (16, 10))):
    for i in walk:
        IMAGES["/%s_walk_%d.png" % (name, i)] = (size, ENEMY)
    for suffix in ("die_0", "die_1", "hit", "pre_hit"):
        IMAGES["/%s_%s.png" % (name, suffix)] = (size, ENEMY)
# Level objects.
for path in ("/sewer_obj_door_closed.png", "/obj_door_white_closed.png", "/temple_obj_door_closed.png",
             "/space_obj_door_closed.png", "/sewer_obj_door_open.png", "/obj_door_white_open.png",
             "/temple_obj_door_open.png", "/space_obj_door_open.png"):
    IMAGES[path] = ((20, 32), (60, 200, 60, 255) if "open" in path else (30, 140, 30, 255))
for path in ("/object_door_open.png", "/object_door_locked.png", "/object_door_open_tall.png",
             "/object_door_locked_tall.png"):
    IMAGES[path] = ((10, 36), DOOR)
for path in ("/sewer_obj_switch_on.png", "/obj_switch_on.png", "/sewer_obj_switch_off.png", "/obj_switch_off.png",
             "/museum_big_switch_on.png", "/museum_big_switch_off.png"):
    IMAGES[path] = ((10, 14), SWITCH)
for path in ("/sewer_pressure_switch_on.png", "/pressure_switch_on.png", "/temple_pressure_switch_on.png",
             "/sewer_pressure_switch_off.png", "/pressure_switch_off.png", "/temple_pressure_switch_off.png"):
    IMAGES[path] = ((20, 4), SWITCH)
for path in ("/sewer_obj_ladder.png", "/obj_ladder.png", "/temple_obj_ladder.png"):
    IMAGES[path] = ((12, 72), LADDER)
for path in ("/sewer_obj_moving_platform.png", "/obj_moving_platform.png", "/temple_obj_moving_platform.png",
             "/museum_big_lift.png", "/ckbad_platform_0.png", "/ckbad_platform_2.png",
             "/obj_trapdoor_sewer_0.png", "/obj_trapdoor_sewer_1.png"):
    IMAGES[path] = ((36, 6), PLATFORM)
for path in ("/obj_Cloud.png", "/obj_Cloud_frozen.png", "/obj_Cloud_bad_0.png"):
    IMAGES[path] = ((36, 10), PLATFORM)
IMAGES["/elec_hoz.png"] = IMAGES["/museum_spark.png"] = IMAGES["/museum_spark2.png"] = ((36, 4), HAZARD)
IMAGES["/elec_vert.png"] = ((4, 36), HAZARD)
IMAGES["/obj_Vent_up.png"] = IMAGES["/obj_Vent_down.png"] = ((24, 8), VENT)
IMAGES["/obj_Vent_left.png"] = IMAGES["/obj_Vent_right.png"] = ((8, 24), VENT)
IMAGES["/obj_teleporter.png"] = ((24, 6), TELEPORT)
IMAGES["/obj_Weather_info.png"] = IMAGES["/obj_Weather_info_done.png"] = ((14, 14), INFO)
for path in ("/obj_ziphook_left.png", "/obj_ziphook_right.png", "/obj_ziphook_left_attached.png",
             "/obj_ziphook_right_attached.png", "/obj_zipline_hand_left.png", "/obj_zipline_hand_right.png"):
    IMAGES[path] = ((8, 8), LADDER)
IMAGES["/obj_zipline_rope.png"] = ((6, 2), LADDER)
IMAGES["/obj_crate.png"] = ((20, 20), PLATFORM)
IMAGES["/pickup_dm.png"] = ((12, 12), BUBBLE)
for path in ("/tiles_Sewers1.png", "/tiles_weathertorium1.png", "/tiles_temple_2.png", "/tiles_museum_3.png",
             "/tiles_hq.png", "/tiles_Space_Base_1.png", "/tiles_Vehicle_minigame.png"):
    IMAGES[path] = ((108, 360), TILE)
# HUD, chat box and frames.
IMAGES["/fnt-hud.png"] = ((72, 8), (255, 255, 255, 255))
IMAGES["/HUD_lightbulb.png"] = ((8, 10), SWITCH)
IMAGES["/HUD_switches.png"] = ((10, 10), SWITCH)
IMAGES["/player_icon_dm.png"] = ((16, 16), DM)
IMAGES["/player_icon_penfold.png"] = ((16, 16), PENFOLD)
IMAGES["/energy_back.png"] = ((50, 6), (90, 0, 0, 255))
IMAGES["/energy_front.png"] = ((50, 6), (40, 220, 40, 255))
IMAGES["/pickup_dm_counter.png"] = ((12, 12), BUBBLE)
IMAGES["/icon_camera.png"] = ((12, 12), UI)
for part in ("bottomleft", "bottommiddle", "bottomright", "centreleft", "centreright", "topleft", "topmiddle", "topright"):
    IMAGES["/chat_box_%s.png" % part] = ((6, 6), UI)
IMAGES.update(frames("/chat_box_more", 4, (8, 6), UI, first=1))
IMAGES["/chat_portraitbox.png"] = IMAGES["/chat_portraitbox_yellow.png"] = ((36, 36), UI)
for name, colour in (("dangermouse1_yellow", DM), ("penfold1_yellow", PENFOLD), ("colonelk_yellow", INFO),
                     ("squawkencluck_yellow", INFO), ("greenback", ENEMY), ("nero", ENEMY), ("stiletto", ENEMY)):
    IMAGES["/chat_%s.png" % name] = ((32, 32), colour)
for part in ("frame_left", "frame_right", "frame_top", "frame_bottom", "corner_top_left", "corner_top_right",
             "corner_bottom_left", "corner_bottom_right"):
    IMAGES["/gl_%s.png" % part] = ((8, 8), UI)
IMAGES["/softIcons.png"] = ((126, 14), (255, 255, 255, 255))
# Menus, splash, briefing and ending.
IMAGES["/menu_pointer.png"] = ((30, 20), POINTER)
IMAGES["/menu_fg1.png"] = ((240, 169), UI)
IMAGES["/menu_fg2.png"] = ((240, 36), UI)
IMAGES["/menu_fg4.png"] = ((240, 133), (235, 245, 246, 255))
IMAGES["/menu_logo.png"] = ((160, 60), DM)
IMAGES["/menu_bg.png"] = ((240, 320), UI_DARK)
IMAGES["/levelselect_bg.png"] = ((240, 210), (232, 197, 115, 255))
IMAGES["/levelselect_arrow.png"] = ((10, 14), DM)
IMAGES["/levelselect_clock.png"] = IMAGES["/levelselect_dm.png"] = ((14, 14), DM)
IMAGES["/level_locked.png"] = ((40, 40), (90, 90, 90, 255))
IMAGES["/gmg.png"] = IMAGES["/splash.png"] = ((240, 320), UI_DARK)
IMAGES["/dot.png"] = ((4, 4), DM)
IMAGES["/briefing_tv.png"] = ((128, 92), (70, 70, 70, 255))
IMAGES["/briefing_bubble.png"] = ((176, 77), (255, 255, 255, 255))
IMAGES.update(frames("/briefing_static", 3, (16, 16), (128, 128, 128, 255)))
IMAGES["/gamecomplete_3.png"] = ((240, 320), UI_DARK)

# Fonts: the device-font form that BitmapFont reads when the first byte is '#'.
FONTS = {"/fnt-default.shf": "#PROPORTIONAL SMALL PLAIN", "/fnt-menu.shf": "#PROPORTIONAL MEDIUM BOLD"}

# Labels: index -> text; every other index up to 275 gets a short numbered line.
LABELS = {
    0: "Main menu", 1: "Play", 2: "Options", 3: "Help", 4: "About", 5: "Exit", 6: "More", 9: "Restart",
    10: "Sound", 12: "On", 13: "Off", 17: "Yes", 18: "No", 19: "Select", 20: "Use", 21: "Back", 22: "Next",
    23: "Change", 24: "Continue", 25: "Menu", 28: "Resume", 29: "Skip", 30: "Continue", 34: "Erase progress",
    35: "Hint", 36: "Select level", 38: "Game over", 39: "Loading", 40: "Paused", 41: "Locked", 44: "Best:",
    46: "How to play", 47: "Controls", 49: "Penfold", 51: "DM",
    52: "Guide both heroes to the exit door. DM kicks, lifts and throws Penfold; Penfold squeezes "
        "through small gaps and blows a bubble. Collect bubbles for energy.",
    53: "Left and right walk, up jumps or climbs, down climbs or jumps forward, 5 acts. The Menu "
        "key pauses the level; the DM/Penfold key switches hero.",
    55: "Two heroes, sixteen missions.\nVersion %1", 56: "Erase all progress?", 57: "Quit to the main menu?",
    58: "Open the operator page?", 244: "Kick the big one again!", 245: "Right, stand back, Penfold.",
    257: "All switches found!", 260: "Score", 261: "Level complete", 262: "Well done! %1 is complete.",
    263: "Results", 265: "Level", 267: "Press 5 to start", 272: "The mission is over.",
    273: "The villains are beaten for now.", 274: "Headquarters sends its thanks.", 275: "The end.",
}
for i in range(16):
    LABELS[59 + i] = "Mission %d" % (i + 1)
    LABELS[75 + i] = "Briefing for mission %d: reach the exit door with both heroes." % (i + 1)
    LABELS[91 + i] = "Hint for mission %d: work together and use what the room offers." % (i + 1)
# Dialogue and info lines (107 to 256 and 269 to 271) come from a small pool of short lines.
LINES = ("Stay sharp, this room has a trick to it.", "Look for a switch, something here must move.",
         "Penfold, keep close and mind the gaps!", "Crumbs, DM, it's awfully high up there.",
         "Good work, agents. Press on.", "That door won't open by itself.", "Careful, that thing bites!",
         "Use the bubble, Penfold, it floats.", "Right, through the exit we go.", "Keep going, we're nearly out.")
for i in list(range(107, 257)) + list(range(269, 272)):
    LABELS.setdefault(i, LINES[i % len(LINES)])
LANGUAGES = ("en", "fr", "it", "de", "es")


def labels():
    out = struct.pack(">i", 276)
    for i in range(276):
        text = LABELS.get(i, "Message %d." % i).encode("utf-8")
        out += struct.pack(">H", len(text)) + text
    return out


# Levels. File coordinates are 24 units a tile (the game scales them to 12 px tiles).
T = 24
W, H, FLOOR = 40, 20, 18
PREFIXES = ["/ColonelK_1", "/ColonelK_2", "/ColonelK_3", "/ColonelK_4", "/Museum_Sewers_1", "/Museum_Sewers_2",
            "/Museum_Sewers_3", "/Museum_Sewers_4", "/Weathertorium_1", "/Weathertorium_2", "/Weathertorium_3",
            "/Weathertorium_4", "/Vehicle_1", "/Temple_2", "/Temple_3", "/Ancient_Temple_4", "/Museum_1",
            "/Museum_2", "/Museum_3", "/Museum_4", "/HQ", "/Space_Base_1", "/Space_Base_2", "/Space_Base_3"]
LEVEL_ORDER = (20, 4, 18, 19, 13, 14, 15, 5, 0, 1, 8, 9, 10, 21, 22, 23)
WORLD_LAYERS = {8: 2, 9: 2, 10: 2, 11: 2, 13: 3, 14: 1}
# Per level: extra objects (type, tile x, tile y of the feet, arg) and extra path segments
# (x1, y1, x2, y2 in tiles, kind). The door of type 16 sits between two short walls.
LEVELS = {
    20: ([(9, 12, FLOOR, 2), (10, 18, FLOOR, 0)], [(16, 12, 22, 12, 0)]),
    4: ([(5, 14, FLOOR, 1), (16, 24, FLOOR, 1), (8, 14, FLOOR, 1), (8, 24, FLOOR, 2), (8, 36, FLOOR, 3)], [(25, FLOOR, 25, FLOOR - 3, 0), (23, FLOOR, 23, FLOOR - 3, 0)]),
    18: ([(3, 14, FLOOR, 2), (7, 20, 16, 2)], [(20, 16, 30, 16, 0)]),
    19: ([(18, 20, FLOOR - 1, 0), (4, 30, FLOOR, 3), (82, 12, FLOOR, 2), (83, 30, FLOOR, 2)], []),
    13: ([(62, 22, FLOOR, 0), (2, 14, FLOOR, 0)], []),
    14: ([(80, 22, FLOOR, 0), (10, 18, FLOOR, 0), (2, 14, FLOOR, 0)], [(16, 12, 22, 12, 0)]),
    15: ([(26, 20, FLOOR, 0)], []),
    5: ([(14, 13, 11, 0), (15, 29, 11, 0), (10, 9, FLOOR, 0)], [(8, 12, 14, 12, 0), (27, 12, 34, 12, 0)]),
    0: ([], []),
    1: ([(6, 12, FLOOR, 4), (21, 20, FLOOR, 4)], [(16, FLOOR, 24, FLOOR, 0)]),
    8: ([(34, 14, FLOOR, 31), (34, 30, FLOOR, 31)], []),
    9: ([(61, 24, FLOOR, 0), (67, 14, FLOOR, 5)], []),
    10: ([(28, 10, FLOOR - 2, 0), (66, 20, 14, 0)], [(20, 14, 28, 14, 0)]),
    21: ([(12, 14, FLOOR, 0), (63, 24, FLOOR, 0)], []),
    22: ([(79, 24, FLOOR, 0)], []),
    23: ([(13, 20, FLOOR - 1, 0), (65, 28, 4, 0), (29, 36, FLOOR - 2, 0)], []),
}
TYPE_NAMES = ["type%d" % i for i in range(84)]
TYPE_NAMES[12] = "crate"


def level(number):
    objects, extra_paths = LEVELS[number]
    grid = struct.pack(">hh", W, H) + struct.pack(">h", 0) * (W * H)
    paths = [(0, FLOOR, W, FLOOR, 0), (1, 0, 1, FLOOR, 0), (W - 1, 0, W - 1, FLOOR, 0)] + extra_paths
    # A moving platform (type 7) or trapdoor rides a segment that starts where it stands.
    co2 = struct.pack(">h", len(paths))
    for x1, y1, x2, y2, kind in paths:
        co2 += struct.pack(">hhhhh", x1 * T, y1 * T, x2 * T, y2 * T, kind)
    co2 += struct.pack(">h", 0)
    placed = [(0, 4, FLOOR, 0), (1, 6, FLOOR, 0), (2, 36, FLOOR, 0),
              (11, 10, FLOOR - 1, 0), (11, 26, FLOOR - 1, 0), (11, 32, FLOOR - 1, 0)] + objects
    obj = struct.pack(">h", len(TYPE_NAMES))
    for name in TYPE_NAMES:
        obj += struct.pack(">H", len(name)) + name.encode()
    obj += struct.pack(">h", len(placed))
    for kind, x, y, arg in placed:
        obj += struct.pack(">bhhb", kind, x * T, y * T, arg)
    prefix = PREFIXES[number]
    write(prefix + ".gfx", grid)
    write(prefix + ".co2", co2)
    write(prefix + ".obj", obj)
    for i in range(WORLD_LAYERS.get(number, 0)):
        write(prefix + ".w%d" % i, grid)


def main():
    os.makedirs(OUT, exist_ok=True)
    for path, ((w, h), colour) in IMAGES.items():
        write(path, png(w, h, colour))
    for path, text in FONTS.items():
        write(path, text.encode())
    for lang in LANGUAGES:
        write("labels_%s.dat" % lang, labels())
    for number in LEVEL_ORDER:
        level(number)


if __name__ == "__main__":
    main()
