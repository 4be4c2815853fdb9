/*
 * Measures AspectRatioImageView against bounding specs, checks that MaxTextureSizeLinearLayout
 * records a canvas's bitmap limits once, and checks that the manifest's only Glide module asks for
 * ARGB_8888. The measure helper builds a view from an attribute set, gives it a drawable of the
 * given size and measures it with AT_MOST limits. Each expected size follows from scaling the
 * drawable by the ratio of a limit to the matching drawable side.
 */
package com.Obdator.Obdator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class ViewsTest
{
	/**
	 * A field initializer, so JUnit's new instance per test gives each test its own activity.
	 */
	private final Activity activity = Robolectric.setupActivity( Activity.class );

	private AspectRatioImageView measure( AttributeSet attrs, int drawableWidth, int drawableHeight, int width, int height )
	{
		final AspectRatioImageView view = new AspectRatioImageView( activity, attrs );
		view.setImageDrawable( new BitmapDrawable( activity.getResources(), Bitmap.createBitmap( drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888 ) ) );
		view.measure( MeasureSpec.makeMeasureSpec( width, MeasureSpec.AT_MOST ), MeasureSpec.makeMeasureSpec( height, MeasureSpec.AT_MOST ) );
		return view;
	}

	@Test
	public void aspectRatioImageViewFitsBothSidesInsideTheBox()
	{
		final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute( R.attr.adjust, "width|height" ).build();
		// A 100x200 drawable in a 300x400 box: the width allows 3x and the height 2x, so the
		// smaller factor, 2, wins and gives 200x400.
		final AspectRatioImageView view = measure( attrs, 100, 200, 300, 400 );
		assertEquals( 200, view.getMeasuredWidth() );
		assertEquals( 400, view.getMeasuredHeight() );

		// In a vertical list the height is unbounded, so the width alone sets the scale.
		view.measure( MeasureSpec.makeMeasureSpec( 300, MeasureSpec.AT_MOST ), MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ) );
		assertEquals( 300, view.getMeasuredWidth() );
		// 300/100 = 3, so the height is 200*3 = 600.
		assertEquals( 600, view.getMeasuredHeight() );
	}

	@Test
	public void aspectRatioImageViewDerivesTheOtherSide()
	{
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute( R.attr.adjust, "width" ).build();
		AspectRatioImageView view = measure( attrs, 100, 50, 300, 1000 );
		// Only the width adjusts: 300/100 = 3 sets the scale, so the height is 50*3 = 150, well
		// inside the 1000 limit.
		assertEquals( 150, view.getMeasuredHeight() );

		attrs = Robolectric.buildAttributeSet().addAttribute( R.attr.adjust, "height" ).build();
		view = measure( attrs, 100, 50, 1000, 300 );
		// The height sets the scale, 300/50 = 6, so the width is 100*6 = 600.
		assertEquals( 600, view.getMeasuredWidth() );
	}

	@Test
	public void aspectRatioImageViewIsCappedByTheNamedAncestor()
	{
		final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute( R.attr.adjust, "width|height" ).addAttribute( R.attr.ancestor, "@id/toolbar" ).addAttribute( R.attr.widthRatio, "0.5" ).build();
		final FrameLayout ancestor = new FrameLayout( activity );
		ancestor.setId( R.id.toolbar );
		ancestor.setLayoutParams( new FrameLayout.LayoutParams( 400, 400 ) );
		final AspectRatioImageView view = new AspectRatioImageView( activity, attrs );
		view.setImageDrawable( new BitmapDrawable( activity.getResources(), Bitmap.createBitmap( 100, 100, Bitmap.Config.ARGB_8888 ) ) );
		ancestor.addView( view );
		view.measure( MeasureSpec.makeMeasureSpec( 300, MeasureSpec.AT_MOST ), MeasureSpec.makeMeasureSpec( 400, MeasureSpec.AT_MOST ) );
		// The toolbar ancestor's 400-pixel layout width times widthRatio 0.5 gives 200, below the
		// 300 the spec allows, and the square drawable makes the height 200 too.
		assertEquals( 200, view.getMeasuredWidth() );
		assertEquals( 200, view.getMeasuredHeight() );
	}

	@Test
	public void maxTextureSizeLinearLayoutRecordsTheHardwareLimitOnce()
	{
		final MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout( activity, null );
		// Drawing is enabled at first, so onDraw would be reached.
		assertFalse( layout.willNotDraw() );
		// A canvas that claims hardware acceleration and fixed limits, passed straight to onDraw.
		layout.onDraw( new Canvas()
		{
			@Override
			public boolean isHardwareAccelerated()
			{
				return true;
			}

			@Override
			public int getMaximumBitmapWidth()
			{
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight()
			{
				return 2048;
			}
		} );
		assertEquals( 4096, MaxTextureSize.width );
		assertEquals( 2048, MaxTextureSize.height );
		// After recording, the layout turns drawing off, so later frames skip onDraw.
		assertTrue( layout.willNotDraw() );
	}

	@Test
	public void glideConfigurationIsTheManifestsModuleAndAsksForArgb8888() throws Exception
	{
		// Reads the Glide modules named in the app's manifest meta-data; exactly one is expected.
		final List<GlideModule> modules = new ManifestParser( activity ).parse();
		assertEquals( 1, modules.size() );
		final GlideBuilder builder = new GlideBuilder( activity );
		modules.get( 0 ).applyOptions( activity, builder );
		// GlideBuilder keeps the format in a private field read by reflection; a Glide version
		// without a field of this name fails with NoSuchFieldException.
		final Field decodeFormat = GlideBuilder.class.getDeclaredField( "decodeFormat" );
		decodeFormat.setAccessible( true );
		assertEquals( DecodeFormat.PREFER_ARGB_8888, decodeFormat.get( builder ) );
	}
}
