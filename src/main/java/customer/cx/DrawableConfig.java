/*
 * Static lookup tables that DrawableCache indexes by id modulo 1000. Selector rows serve the 2000
 * range, gradient stops, colors and pattern types serve the 3000 range, and corner ids, types and
 * sizes serve the 4000 range.
 */
package customer.cx;

import customer.ck.ColorPalette;

public final class DrawableConfig {
	public static final int[][] sublayerIds = {};

	/**
	 * Each row holds ascending fractions from 0 to 1. R9 has four stops, the others three.
	 */
	public static final float[][] gradientStops = { { 0f, 0.95f, 1f },//R1
			{ 0f, 0.95f, 1f },//R2
			{ 0f, 0.50f, 1f },//R3
			{ 0f, 0.50f, 1f },//R4
			{ 0f, 0.50f, 1f },//R5
			{ 0f, 0.50f, 1f },//R6
			{ 0f, 0.50f, 1f },//R7
			{ 0f, 0.50f, 1f },//R8
			{ 0f, 0.25f, 0.5f, 1f },//R9
			{ 0f, 0.50f, 1f }//R10
	};
	
	/**
	 * Each row's four values are passed as separate color arguments, the fourth a ColorPalette
	 * shade.
	 */
	public static final float[][] gradientColors = {
			{0f, 0f, 0f, ColorPalette.barShade },//R1
			{0f, 0f, 0f, ColorPalette.barShade },//R2
			{0f, 0f, 0f, ColorPalette.barShade },//R3
			{0f, 0f, 0f, ColorPalette.barShade },//R4
			{0f, 0f, 0f, ColorPalette.borderShade },//R5
			{0f, 0f, 0f, ColorPalette.borderShade },//R6
			{0f, 0f, 0f, ColorPalette.borderShade },//R7
			{0f, 0f, 0f, ColorPalette.borderShade },//R8
			{0f, 0f, 0f, ColorPalette.dialogShade },//R9
			{0f, 0f, 0f, ColorPalette.backgroundShade } //R10
	};
	
	public static final int[][] patternIds = {};
	
	/**
	 * Row i lines up with R(i+1) in the gradient tables above.
	 */
	public static final int[] patternTypes = {
			-1,//R1
			-1,//R2
			-1,
			-1,
			0,
			0,
			0,
			0,
			0,
			0
	};
	
	public static final int[] gradientIds = {
	};

	public static final int[] gradientTypes = {
	};
	
	/**
	 * Entry i is the corner size used for id 4000+i.
	 */
	public static final float[] gradientSizes = {
			3f,3f,3f,3f,5f,3f,3f,18f,18f,5f,5f,5f,0f,0f,0f,0f
	};
}
