package com.Obdator.Obdator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and styles read from the screens' theme.
 */
public final class ThemeUtils
{
	/**
	 * The resource a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int getThemeResId( final Context context, final int attr )
	{
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute( attr, value, true ) ? value.resourceId : 0;
	}

	public static int getColorAttr( final Context context, final int attr )
	{
		final TypedArray values = context.obtainStyledAttributes( new int[] { attr } );
		final int color = values.getColor( 0, Color.WHITE );
		values.recycle();
		return color;
	}

	/**
	 * The primary colour of the screen's theme with the toolbar theme laid over it.
	 */
	public static int getToolbarColor( final Context context, final int toolbarTheme )
	{
		return getColorAttr( new android.view.ContextThemeWrapper( context, toolbarTheme ), R.attr.colorPrimary );
	}

	/**
	 * Black on light colours, white on dark ones.
	 */
	public static int getContrastColor( final int color )
	{
		final double luminance = ( 0.299 * Color.red( color ) + 0.587 * Color.green( color ) + 0.114 * Color.blue( color ) ) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The accent colour half blended into the toolbar colour, for controls that are off.
	 */
	public static int getInactiveColor( final int toolbarColor, final int accentColor )
	{
		return Color.rgb( ( Color.red( toolbarColor ) + Color.red( accentColor ) ) / 2, ( Color.green( toolbarColor ) + Color.green( accentColor ) ) / 2, ( Color.blue( toolbarColor ) + Color.blue( accentColor ) ) / 2 );
	}

	/**
	 * The context with a theme laid over it, such as the toolbar theme.
	 */
	public static Context createThemedContext( final Context context, final int theme )
	{
		return new android.view.ContextThemeWrapper( context, theme );
	}

	/**
	 * The primary text colour of the context's theme, for controls that are on.
	 */
	public static int getTextColor( final Context context )
	{
		return getColorAttr( context, android.R.attr.textColorPrimary );
	}

	/**
	 * The secondary text colour of the context's theme, for controls that are off; the colour
	 * given when the theme has none.
	 */
	public static int getInactiveColor( final Context context, final int color )
	{
		final TypedArray values = context.obtainStyledAttributes( new int[] { android.R.attr.textColorSecondary } );
		final int inactive = values.getColor( 0, color );
		values.recycle();
		return inactive;
	}
}
