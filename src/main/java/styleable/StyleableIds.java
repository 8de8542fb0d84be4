/*
 * Holds named integer id arrays, each public, static and final, with several of them empty. Every
 * non-empty array lists its ids in ascending order, and that order should be kept when an id is
 * added.
 */
package styleable;

abstract public class StyleableIds {
	/**
	 * An empty array has length zero, so any loop over it does nothing; the other empty arrays
	 * behave the same.
	 */
	public static final int[] emptyIds = {};
	public static final int[] gravityIds = {16842931};
	public static final int[] overlayIds = {16843071};
	/**
	 * Six ids, ascending; any index into this array must be below six.
	 */
	public static final int[] dimensionIds = {2130968654, 2130968661, 2130968815, 2130969116, 2130969613, 2130969760};
	public static final int[] unusedIds = {};
	public static final int[] fontIds = {16843033, 2130969579, 2130969743, 2130969744};
	public static final int[] insetIds = {16843074, 2130969737, 2130969738, 2130969739};
	public static final int[] paddingIds = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
	public static final int[] emptyIds2 = {};
	public static final int[] emptyIds3 = {};
	public static final int[] elevationIds = {2130968624};
	public static final int[] iconIds = {16843016, 2130968759, 2130968760, 2130968761};
	public static final int[] colorIds = {16843015, 2130968726, 2130968736, 2130968737};
	public static final int[] emptyIds4 = {};
	public static final int[] emptyIds5 = {};
	public static final int[] sizeIds = {16843436, 16843437};
	public static final int[] textIds = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
	public static final int[] emptyIds6 = {};
	public static final int[] emptyIds7 = {};
	/**
	 * The id 16843126 appears here and in strokeIds, so changing it means changing both arrays.
	 */
	public static final int[] stateIds = {16843126, 16843465, 2130969448};
	public static final int[] shapeIds = {2130969450, 2130969457};
	public static final int[] emptyIds8 = {};
	/**
	 * Five ids; its first entries are lower than those in stateIds, and the shared one sits
	 * second.
	 */
	public static final int[] strokeIds = {16842930, 16843126, 16843131, 16843362, 2130969482};
	public static final int[] emptyIds9 = {};
	public static final int[] emptyIds10 = {};
	public static final int[] emptyIds11 = {};
	public static final int[] scrollIds = {16842752, 16842970, 2130969452, 2130969455, 2130969720};
	public static final int[] sliderIds = {16842964, 2130968663, 2130968664};
	/**
	 * Shares 16842960 with textIds, so that value must stay in step across both arrays.
	 */
	public static final int[] marginIds = {16842960, 16842994, 16842995};
}
