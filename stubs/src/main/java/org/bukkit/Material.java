// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

import java.util.Locale;

/**
 * Block and item types: the ones the plugin names, and BEDROCK, the ores and the raw metals the
 * stand-in itself needs. The letter is the kind: s a solid block, p a block you can walk through,
 * n a block with no item form, i an item, x an item stacking to 16, 1 an item that doesn't stack.
 */
public enum Material {
    AIR('n'), AMETHYST_SHARD('i'), ANDESITE('s'), ANVIL('s'), APPLE('i'), ARROW('i'), BAKED_POTATO('i'),
    BARREL('s'), BARRIER('s'), BEDROCK('s'), BIRCH_LOG('s'), BLACK_STAINED_GLASS('s'), BLAST_FURNACE('s'),
    BLAZE_ROD('i'), BLUE_CONCRETE('s'), BLUE_STAINED_GLASS('s'), BLUE_WOOL('s'), BONE('i'), BONE_BLOCK('s'),
    BOOK('i'), BOOKSHELF('s'), BOW('1'), BOWL('i'), BREAD('i'), BRICK('i'), BRICKS('s'), BUBBLE_COLUMN('n'),
    BUCKET('x'), CACTUS('s'), CAKE('1'), CALCITE('s'), CAMPFIRE('s'), CARROT('i'), CARTOGRAPHY_TABLE('s'),
    CAULDRON('s'), CHAINMAIL_BOOTS('1'), CHAINMAIL_CHESTPLATE('1'), CHAINMAIL_HELMET('1'),
    CHAINMAIL_LEGGINGS('1'), CHARCOAL('i'), CHEST('s'), CLAY('s'), CLOCK('i'), COAL('i'), COAL_BLOCK('s'),
    COARSE_DIRT('s'), COBBLESTONE('s'), COBBLESTONE_SLAB('s'), COBWEB('p'), COMPASS('i'), COMPOSTER('s'),
    COOKED_BEEF('i'), COOKED_PORKCHOP('i'), COPPER_BLOCK('s'), COPPER_INGOT('i'), COPPER_ORE('s'),
    CRACKED_STONE_BRICKS('s'), CRAFTING_TABLE('s'), CROSSBOW('1'), CRYING_OBSIDIAN('s'), CYAN_CONCRETE('s'),
    DANDELION('p'), DEAD_BUSH('p'), DEEPSLATE('s'), DIAMOND('i'), DIAMOND_ORE('s'), DIAMOND_PICKAXE('1'),
    DIAMOND_SHOVEL('1'), DIORITE('s'), DIRT('s'), DIRT_PATH('s'), DRIED_KELP_BLOCK('s'), EGG('x'),
    EMERALD('i'), EMERALD_BLOCK('s'), ENCHANTING_TABLE('s'), ENDER_PEARL('x'), EXPERIENCE_BOTTLE('i'),
    FEATHER('i'), FERN('p'), FIRE('n'), FISHING_ROD('1'), FLETCHING_TABLE('s'), FLINT('i'),
    FLINT_AND_STEEL('1'), FURNACE('s'), GHAST_TEAR('i'), GLASS('s'), GLOWSTONE_DUST('i'), GOLDEN_APPLE('i'),
    GOLD_BLOCK('s'), GOLD_INGOT('i'), GOLD_ORE('s'), GRANITE('s'), GRASS_BLOCK('s'), GRAVEL('s'),
    GREEN_TERRACOTTA('s'), GUNPOWDER('i'), HAY_BLOCK('s'), HONEYCOMB_BLOCK('s'), HONEY_BOTTLE('x'),
    HOPPER('s'), ICE('s'), IRON_AXE('1'), IRON_BLOCK('s'), IRON_BOOTS('1'), IRON_CHESTPLATE('1'),
    IRON_HELMET('1'), IRON_INGOT('i'), IRON_LEGGINGS('1'), IRON_ORE('s'), IRON_PICKAXE('1'), IRON_SWORD('1'),
    JUKEBOX('s'), KELP('p'), LADDER('p'), LANTERN('s'), LAPIS_BLOCK('s'), LAPIS_LAZULI('i'), LAVA('n'),
    LEATHER('i'), LEATHER_BOOTS('1'), LEATHER_CHESTPLATE('1'), LEATHER_HELMET('1'), LEATHER_LEGGINGS('1'),
    LECTERN('s'), LIGHT_BLUE_CONCRETE('s'), LIGHT_BLUE_STAINED_GLASS('s'), LIGHT_GRAY_CONCRETE('s'),
    LIME_CONCRETE('s'), LIME_TERRACOTTA('s'), MAGENTA_CONCRETE('s'), MAGMA_BLOCK('s'), MAGMA_CREAM('i'),
    MAP('i'), MELON('s'), MELON_SLICE('i'), MOSSY_COBBLESTONE('s'), MOSSY_STONE_BRICKS('s'), MOSS_BLOCK('s'),
    MUD('s'), MUD_BRICKS('s'), NAME_TAG('i'), NETHER_BRICK('i'), NETHER_WART('p'), NOTE_BLOCK('s'),
    OAK_BOAT('1'), OAK_DOOR('s'), OAK_LEAVES('s'), OAK_LOG('s'), OAK_PLANKS('s'), OAK_SAPLING('p'),
    OBSIDIAN('s'), ORANGE_CONCRETE('s'), ORANGE_TERRACOTTA('s'), PACKED_ICE('s'), PAPER('i'),
    PINK_CONCRETE('s'), PLAYER_HEAD('s'), POINTED_DRIPSTONE('s'), POLISHED_ANDESITE('s'),
    POLISHED_BLACKSTONE_BRICKS('s'), POLISHED_DEEPSLATE('s'), POLISHED_DIORITE('s'), POLISHED_GRANITE('s'),
    POPPY('p'), POWDER_SNOW('n'), PUMPKIN('s'), PURPLE_CONCRETE('s'), PURPLE_TERRACOTTA('s'), QUARTZ('i'),
    QUARTZ_BLOCK('s'), RAIL('p'), RAW_COPPER('i'), RAW_GOLD('i'), RAW_IRON('i'), REDSTONE('i'),
    REDSTONE_BLOCK('s'), RED_CONCRETE('s'), RED_SAND('s'), RED_TERRACOTTA('s'), RED_WOOL('s'),
    ROTTEN_FLESH('i'), SADDLE('1'), SAND('s'), SANDSTONE('s'), SCAFFOLDING('s'), SEAGRASS('p'), SHEARS('1'),
    SHIELD('1'), SHORT_GRASS('p'), SLIME_BALL('i'), SLIME_BLOCK('s'), SMITHING_TABLE('s'), SMOKER('s'),
    SMOOTH_STONE('s'), SNOWBALL('x'), SNOW_BLOCK('s'), SOUL_CAMPFIRE('s'), SOUL_FIRE('n'), SOUL_SAND('s'),
    SPIDER_EYE('i'), SPRUCE_LOG('s'), SPYGLASS('1'), STICK('i'), STONE('s'), STONE_AXE('1'),
    STONE_BRICKS('s'), STONE_PICKAXE('1'), STONE_SWORD('1'), STRING('i'), STRIPPED_OAK_LOG('s'),
    SUGAR_CANE('p'), SWEET_BERRY_BUSH('n'), TALL_GRASS('p'), TALL_SEAGRASS('n'), TARGET('s'),
    TERRACOTTA('s'), TNT('s'), TORCH('p'), TRAPPED_CHEST('s'), TRIDENT('1'), TUFF('s'), WATER('n'),
    WHEAT_SEEDS('i'), WHITE_BED('1'), WHITE_CONCRETE('s'), WHITE_STAINED_GLASS('s'), WHITE_WOOL('s'),
    WOODEN_PICKAXE('1'), WOODEN_SWORD('1'), YELLOW_CONCRETE('s'), YELLOW_TERRACOTTA('s');

    private final char kind;

    Material(char kind) {
        this.kind = kind;
    }

    public boolean isAir() {
        return this == AIR;
    }

    private boolean isBlock() {
        return kind == 's' || kind == 'p' || kind == 'n';
    }

    /** Air, fluids, fire, plants and items are not solid. */
    public boolean isSolid() {
        return kind == 's';
    }

    public boolean isItem() {
        return kind != 'n';
    }

    public int getMaxStackSize() {
        return kind == '1' ? 1 : kind == 'x' ? 16 : 64;
    }

    /**
     * Beds and cakes are item kinds here, so this gives item.minecraft.white_bed and
     * item.minecraft.cake, where Paper, for which both are blocks, gives block.minecraft.white_bed
     * and block.minecraft.cake.
     */
    public String translationKey() {
        return (isBlock() ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT);
    }
}
