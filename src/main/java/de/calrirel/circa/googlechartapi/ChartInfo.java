/*
 * Holds the fixed codes that the chart classes write into request parameters: chart types for the
 * constructors, axis letters for setVisibleAxes, output formats, legend positions, bar spacing
 * templates, the legend color and size template, title alignments and the axis label style
 * options.
 */
package de.calrirel.circa.googlechartapi;

public class ChartInfo {
	// TYPES
	public static final String TYPE_BARHORIZONTALGROUPED = "bhg";
	public static final String TYPE_BARHORIZONTALSTACK = "bhs";
	public static final String TYPE_BARVERTICALGROUPED = "bvg";
	public static final String TYPE_BARVERTICALOVERLAPPED = "bvo";
	public static final String TYPE_BARVERTICALSTACK = "bvs";
	
	public static final String TYPE_LINEDEFAULT = "lc"; // standard
	public static final String TYPE_LINESPARKLINES = "ls";
	
	public static final String TYPE_PIE2DIMENSION = "p";
	public static final String TYPE_PIE3DIMENSION = "p3";
	public static final String TYPE_PIECONCENTRIC = "pc";

	// VISIBLE AXES
	public static final String VISIBLEAXES_BOTTOM = "x";
	public static final String VISIBLEAXES_LEFT = "y";
	public static final String VISIBLEAXES_RIGHT = "r";
	public static final String VISIBLEAXES_TOP = "t";
	
	// OUTPUT FORMATS
	public static final String OUTPUTFORMAT_GIF = "gif";
	/**
	 * The Chart constructor sets this format, so it applies until setOutputFormat is called.
	 */
	public static final String OUTPUTFORMAT_PNG = "png";
	public static final String OUTPUTFORMAT_VALIDATE = "validate";
	
	// LEGEND POSITION
	public static final String LEGENDPOSITION_LEFT = "l";
	public static final String LEGENDPOSITION_RIGHT = "r";
	public static final String LEGENDPOSITION_TOPHORIZONTAL = "t";
	public static final String LEGENDPOSITION_TOPVERTICAL = "tv";
	public static final String LEGENDPOSITION_BOTTOMHORIZONTAL = "b";
	public static final String LEGENDPOSITION_BOTTOMVERTICAL = "bv";
	
	// BAR SPACING
	public static final String BARSPACING_FORMAT_RELATIVESPACING = "r,%f,%f";
	/**
	 * Template for BarChart.setAbsoluteSpacing; with 4 and 8 it gives "a,4,8", while the relative
	 * template above is filled by setRelativeSpacing with the US locale.
	 */
	public static final String BARSPACING_FORMAT_ABSOLUTESPACING = "a,%d,%d";
	/**
	 * BarChart's constructor sets this, so automatic spacing holds until another spacing setter
	 * runs.
	 */
	public static final String BARSPACING_AUTOMATIC = "a";
	
	// LEGEND COLOR + SIZE
	public static final String LEGENDCOLORANDSIZE_FORMAT = "%s,%d";
	
	// TITLE ALIGNMENT
	public static final String TITLEALIGNMENT_LEFT = "l";
	public static final String TITLEALIGNMENT_RIGHT = "r";
	public static final String TITLEALIGNMENT_CENTERED = "c";
	
	// POSITION OF AXIS LABELS IN RELATION TO TICKMARKS
	public static final String LABELPOSITION_CENTEROFTICK = "0";
	public static final String LABELPOSITION_LEFTOFTICK = "1";
	/**
	 * The short addAxisLabelStyles overload passes this value together with DRAWAXISORLABEL_BOTH
	 * as its defaults.
	 */
	public static final String LABELPOSITION_RIGHTOFTICK = "-1";
	
	// WHETHER TICK OR AXIS OR BOTH NOT DRAWN
	public static final String DRAWAXISORLABEL_NONE = "_";
	public static final String DRAWAXISORLABEL_TICK = "t";
	public static final String DRAWAXISORLABEL_AXIS = "l";
	public static final String DRAWAXISORLABEL_BOTH = "lt";

}
