package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Log;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.athena.AutoCorrect;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.ixritra.JsonEngine;

public class CoverControlBuilder {
	private static final String TAG = CoverControlBuilder.class.getSimpleName();

	/**
	 * These statics replace the instance margins, spine, width and canvas size only while
	 * isUpdatedCoverInformation is true.
	 */
	public static boolean isUpdatedCoverInformation = false;
	public static int updatedCoverCanvasWidth = 0;
	public static int updatedCoverCanvasHeight = 0;
	public static float updatedCoverMarginLeft = 0;
	public static float updatedCoverMarginRight = 0;
	public static float updatedCoverMarginTop = 0;
	public static float updatedCoverMarginBottom = 0;
	public static float updatedCoverSpine = 0;
	public static int updatedCoverWidth = 0;

	/**
	 * A public, mutable static, so a change here affects every later render.
	 */
	public static float coverSpreadRatio = 0.992f;


	private CoverLayoutSetting.LayoutType layoutType;

	public static RectF cropRectF = null;
	
	private float photoElevation = 0;
	/**
	 * These are the defaults kept for preinstalled covers, when no updated cover information is
	 * set.
	 */
	float coverMarginLeft = 180f;
	float coverMarginTop = 180f;
	float coverMarginRight = 180f;
	float coverMarginBottom = 180f;
	float coverSpine = 96f;
	int coverCanvasWidth = 5399;
	int coverCanvasHeight = 2819;
	int coverWidth = 206;
	private boolean isRTL = false;
	
	private CoverLayoutEngine.CoverLayout coverLayout;
	
	/**
	 * This fills the canvas with canvasColor, then draws the layout's elements in list order, so
	 * later elements paint over earlier ones. A null ixriTra draws nothing. The margin argument
	 * is only logged. Any Throwable ends the drawing and leaves the canvas partly drawn.
	 */
	public void saveLayoutForDownloadTemplate(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int margin, int canvasColor){
		if(ixriTra==null)return;

		try{
			Log.d(TAG, "saveLayoutForDownloadTemplate: ");

			Log.d(TAG, "saveLayoutForDownloadTemplate: canvas2: "+canvas.getClipBounds());

			RectF targetRect = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.FRONT);

			///For downloaded covers the spine is taken into account
			float layoutStart = targetRect.left;
			// This is computed before the updated spine and canvas width are copied in below, so
			// it uses whatever the instance fields hold at this point: the defaults on a fresh
			// instance, or the values from an earlier call. With the defaults, 0.5 + (96 / 5399) /
			// 2 ≈ 0.5089.
			if(CoverControlBuilder.isUpdatedCoverInformation) {
				layoutStart = 0.5f + (coverSpine / (float) coverCanvasWidth)/2f;
			}

			// The layout setting is forced to the SQUARE default before the cover list is loaded
			// and the template is looked up.
			loadCoverLayoutSetting(context);
			CoverLayoutEngine.setLayoutSetting(getDefaultLayoutSetting(CoverLayoutEngine.BOOK_TYPE.SQUARE));

			CoverLayoutEngine.loadCoverList(context);
			coverLayout = getCoverLayout(context, ixriTra.getCoverTemplate());

			try {
				Log.d(TAG, "saveLayoutForDownloadTemplate: "+ixriTra.getCoverTemplate()+" "+coverLayout);
				Log.d(TAG, "saveLayoutForDownloadTemplate: cover: "+ixriTra.getBookCoverPhoto(context,0));
				Log.d(TAG, "saveLayoutForDownloadTemplate: title: "+ixriTra.getTitle()+" "+ixriTra.getSubtitle());
			}catch(Throwable e){
				e.printStackTrace();
			}

			// An unknown template falls back to the default layout, so drawing always has an
			// element list.
			if (coverLayout == null) {
				Log.i(TAG, "saveLayoutForDownloadTemplate: coverLayout is null!");
				coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
			} else {
				Log.i(TAG, "saveLayoutForDownloadTemplate: coverLayout.getName: " + coverLayout.getName());
			}

			try {
				if (CoverControlBuilder.isUpdatedCoverInformation) {

					coverMarginLeft = CoverControlBuilder.updatedCoverMarginLeft;
					coverMarginTop = CoverControlBuilder.updatedCoverMarginTop;
					coverMarginRight = CoverControlBuilder.updatedCoverMarginRight;
					coverMarginBottom = CoverControlBuilder.updatedCoverMarginBottom;
					coverSpine = CoverControlBuilder.updatedCoverSpine;
					coverWidth = CoverControlBuilder.updatedCoverWidth;

					coverCanvasWidth = CoverControlBuilder.updatedCoverCanvasWidth;
					coverCanvasHeight = CoverControlBuilder.updatedCoverCanvasHeight;

					Log.i(TAG, "saveLayoutForDownloadTemplate: downloaded cover, coverMarginLeft: " + coverMarginLeft + ", coverCanvasWidth: " + coverCanvasWidth);
				} else {
					Log.i(TAG, "saveLayoutForDownloadTemplate: preinstalled cover, coverMarginLeft: " + coverMarginLeft + ", coverCanvasWidth: " + coverCanvasWidth);
				}
			}catch(Throwable e){
				e.printStackTrace();
			}

			String[] title = new String[]{ixriTra.getTitle(),ixriTra.getSubtitle()};

			canvas.drawColor(canvasColor);

			int index = 0;

			for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {

				if(element instanceof CoverLayoutEngine.Image){

					RectF rectF = ((CoverLayoutEngine.Image) element).getRect();
					Log.d(TAG, "saveLayoutForDownloadTemplate: image rect "+rectF.toString());

					Bitmap bitmap = null;
					if(ixriTra!=null && ixriTra.getBookCoverPhoto(context,0)!=null){

						// Images, colors and text are laid out in a region as wide as canvas
						// height * coverSpreadRatio, aligned to the right edge. For example, a
						// 2000x1000 canvas gives a 992 px region starting at x = 1008.
						int canvas2Width = (int) (canvas.getHeight() * coverSpreadRatio);
						Rect dst = new Rect((int) (rectF.left * canvas2Width), (int) (rectF.top * canvas.getHeight()), (int) (rectF.right * canvas2Width), (int) (rectF.bottom * canvas.getHeight()));

						dst.offset(canvas.getWidth()-canvas2Width,0);
						Log.d(TAG, "saveLayoutForDownloadTemplate: image dst "+dst.toString());

						CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(context, ixriTra,0);

						if(ixriTra!=null && ixriTra.getBookCoverPhoto(context,0)!=null) {
							// The longer side of dst is passed as the decode size, so the bitmap
							// is sized for where it will be drawn.
							bitmap = MediaUtils.decodeImageFile(context, ixriTra.getBookCoverPhoto(context, 0), Math.max(dst.width(), dst.height()));
						}

						if(bitmap!=null) {

							try {
								if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX
										|| IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

									String filterName = coverPage.getFilter();
									Log.d(TAG, "saveLayoutForDownloadTemplate: filterName: " + filterName);

									if (filterName != null) {

										Bitmap tempBitmap = null;
										// A filter name that matches none of these leaves the
										// photo unfiltered.
										if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
											Log.d(TAG, "saveLayoutForDownloadTemplate: AUTO MvEffects: start");
											long timeStart = System.currentTimeMillis();
											tempBitmap = MvEffects.applyFilter(bitmap, MvEffects.Type.AUTOFIX);
											Log.d(TAG, "saveLayoutForDownloadTemplate: AUTO MvEffects: timeTaken: " + (System.currentTimeMillis() - timeStart) + " ms");
										} else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
											Log.d(TAG, "saveLayoutForDownloadTemplate: GRAYSCALE MvEffects: start");
											long timeStart = System.currentTimeMillis();
											tempBitmap = MvEffects.applyFilter(bitmap, MvEffects.Type.GRAYSCALE);
											Log.d(TAG, "saveLayoutForDownloadTemplate: GRAYSCALE MvEffects: timeTaken: " + (System.currentTimeMillis() - timeStart) + " ms");
										} else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
											Log.d(TAG, "saveLayoutForDownloadTemplate: SEPIA MvEffects: start");
											long timeStart = System.currentTimeMillis();
											tempBitmap = MvEffects.applyFilter(bitmap, MvEffects.Type.SEPIA);
											Log.d(TAG, "saveLayoutForDownloadTemplate: SEPIA MvEffects: timeTaken: " + (System.currentTimeMillis() - timeStart) + " ms");
										}

										if (tempBitmap != null) {
											// Keeps an immutable copy and frees the filtered
											// bitmap only when copy returned a separate object.
											Bitmap bitmap2 = tempBitmap.copy(tempBitmap.getConfig(), false);
											if (!tempBitmap.isRecycled()) {
												if (tempBitmap != bitmap2) {
													tempBitmap.recycle();
												}
											}
											bitmap = bitmap2;
										}
									}
								} else {
									// Other layout types follow the engine-wide filter setting
									// rather than the cover page's filter.
									if (IxriTraUiEngine.getInstance().getFilter(context, null) == CollectionMediaDescriptorDatabase.Filter.AUTO) {
										Bitmap tempBitmap = AutoCorrect.process(bitmap, AutoCorrect.Method.Default, true, true);
										if (tempBitmap != null) {
											Bitmap bitmap2 = tempBitmap.copy(tempBitmap.getConfig(), false);
											if (!tempBitmap.isRecycled()) {
												if (tempBitmap != bitmap2) {
													tempBitmap.recycle();
												}
											}
											bitmap = bitmap2;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {

								JsonEngine.PageX pageX = new JsonEngine.PageX(coverPage);
								RectF srcRect = pageX.getSourceRect();

								// Without a source rect the cover photo is not drawn at all.
								if (srcRect != null) {

									//update srcRect based on templateLayout for ArtWrap
									if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX
											|| IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
										if (CoverControlBuilder.getCoverType(context, ixriTra.getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.WRAPPED) {
											//shift the source start by the FRONT target start
											srcRect = new RectF(srcRect.left + srcRect.width() * targetRect.left, srcRect.top, srcRect.right, srcRect.bottom);
											Log.d(TAG, "saveLayoutForDownloadTemplate: sourceRect new " + srcRect);
										}
									}

									//cropRectF is only used for Graphics
									RectF sourceRect = IxriTraUiEngine.prepareSourceRect(srcRect, bitmap.getWidth(), bitmap.getHeight(), pageX.getUserRotation(), dst.width() * 1.0f / (float) dst.height());
									canvas.save();

									Matrix matrix = IxriTraUiEngine.prepareMatrix(sourceRect, bitmap.getWidth(), bitmap.getHeight(), pageX.getUserRotation(), pageX.getFlip(), dst.width(), dst.height());
									matrix.postTranslate(dst.left, dst.top);

									canvas.clipRect(dst);
									canvas.drawBitmap(bitmap, matrix, null);
									canvas.restore();
									// The decoded photo is freed right after drawing and is not
									// reused.
									if (!bitmap.isRecycled()) {
										bitmap.recycle();
									}
								}

							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}

				}

				if (element instanceof  CoverLayoutEngine.Color) {
					CoverLayoutEngine.Color colorElement = (CoverLayoutEngine.Color) element;

					// Only color blocks that target the cover are painted; other targets are
					// ignored.
					if (colorElement.getTarget() == CoverLayoutEngine.Color.Type.COVER) {
						RectF rectF = colorElement.getRect();
						int canvas2Width = (int) (canvas.getHeight() * coverSpreadRatio);
						RectF canvas2Rect = new RectF(rectF.left * canvas2Width, rectF.top * canvas.getHeight(), rectF.right * canvas2Width, rectF.bottom * canvas.getHeight());

						canvas2Rect.offset(canvas.getWidth()-canvas2Width,0);
						Log.d(TAG, "saveLayoutForDownloadTemplate: color " + canvas2Rect.toString());
						Log.d(TAG, "saveLayoutForDownloadTemplate: color " + colorElement.getColor());

						Paint paint = new Paint();
						paint.setColor(colorElement.getColor());
						canvas.drawRect(canvas2Rect, paint);
					}
				}

				if (element instanceof CoverLayoutEngine.Text) {

					CoverLayoutEngine.Text element1 = (CoverLayoutEngine.Text) element;
					RectF rectF = element1.getRect();
					Log.d(TAG, "saveLayoutForDownloadTemplate: text "+rectF.toString());
					// The baseline sits 70% of the text rect's height below its top.
					float offset = rectF.height() * canvas.getHeight() * 0.7f;

					int canvas2Width = (int) (canvas.getHeight() * coverSpreadRatio);
					RectF rectF2 = new RectF(rectF.left * canvas2Width, rectF.top * canvas.getHeight(), rectF.right * canvas2Width, rectF.bottom * canvas.getHeight());

					rectF2.offset(canvas.getWidth()-canvas2Width,0);
					Log.d(TAG, "saveLayoutForDownloadTemplate: text dst "+rectF2.toString());

					TextPaint paint = new TextPaint();
					paint.setAntiAlias(true);
					paint.setColor(element1.getColor());

					// Center is the default when the alignment is neither LEFT nor RIGHT. x is the
					// anchor for that alignment.
					Paint.Align align = Paint.Align.CENTER;
					float x = rectF2.left + rectF2.width() / 2f;
					switch (element1.getAlignment()){
						case LEFT:
							align = Paint.Align.LEFT;
							x = rectF2.left;
							break;
						case RIGHT:
							align = Paint.Align.RIGHT;
							x = rectF2.left + rectF2.width();
							break;
					}
					paint.setTextAlign(align);
					// The font size is a fraction of the rect height in canvas pixels, not an
					// absolute size.
					paint.setTextSize(element1.getFontSize() * rectF2.height());

					try {
						boolean isFont = false;

						if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX
								|| IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

							Typeface typeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(context, ixriTra);

							if (typeface != null) {
								isFont = true;
								Log.i(TAG, "saveLayoutForDownloadTemplate: set typeface from ixritra ");

								paint.setTypeface(typeface);
							}
						}

						//the book fonts are used only when the ixritra gives no typeface
						if (!isFont) {

							try {
								if (element1.getTextType() == CoverLayoutEngine.Text.Type.TITLE) {
									Typeface typeface = (Typeface)IxriTraUiEngine.getInstance().getBookFontsMap().get("title1");
									if(typeface==null) {
										typeface = (Typeface)IxriTraUiEngine.getInstance().getBookFontsMap().get("cover_font");
									}

									if(typeface!=null) {
										paint.setTypeface(typeface);
									}
								}
							}catch(Throwable e){
								e.printStackTrace();
							}

							try {
								if (element1.getTextType() == CoverLayoutEngine.Text.Type.SUBTITLE) {
									Typeface typeface = (Typeface)IxriTraUiEngine.getInstance().getBookFontsMap().get("subtitle1");
									if(typeface==null) {
										typeface = (Typeface)IxriTraUiEngine.getInstance().getBookFontsMap().get("cover_font");
									}

									if(typeface!=null) {
										paint.setTypeface(typeface);
									}
								}
							}catch(Throwable e){
								e.printStackTrace();
							}

							try {
								if (element1.getTextType() == CoverLayoutEngine.Text.Type.SPINE) {
									Typeface typeface = (Typeface)IxriTraUiEngine.getInstance().getBookFontsMap().get("spine1");
									if(typeface==null) {
										typeface = (Typeface)IxriTraUiEngine.getInstance().getBookFontsMap().get("cover_font");
									}

									if(typeface!=null) {
										paint.setTypeface(typeface);
									}
								}
							}catch(Throwable e){
								e.printStackTrace();
							}
						}


					}catch (Throwable e){
						e.printStackTrace();
					}

					Log.d(TAG, "saveLayoutForDownloadTemplate: text color "+element1.getColor());
					Log.d(TAG, "saveLayoutForDownloadTemplate: text font size "+element1.getFontSize());

					// Only the first two Text elements get the title and subtitle. index counts
					// every Text element, so any further text, such as a spine label, is not
					// drawn.
					if(index<2) {
						Log.d(TAG, "saveLayoutForDownloadTemplate: text: " + title[index]);
						if(!(CoverControlBuilder.isUpdatedCoverInformation)) {
							// Preinstalled covers put the baseline 2% of the canvas height lower
							// than downloaded ones do.
							canvas.drawText(title[index], x, rectF2.top + offset + canvas.getHeight() * 0.02f, paint);
						}else {

							try {
								// Only quarter turns are rotated, about the rect center. Any other
								// rotation value is drawn level.
								if(element1.getRotation() == 90 || element1.getRotation() == 270) {

									String text = title[index];
									float textWidth = paint.measureText(text);
									float textStartX = x;

									float centerX = rectF2.left + (rectF2.right - rectF2.left)/2;
									float centerY = rectF2.top + (rectF2.bottom - rectF2.top)/2;

									Log.i(TAG, "saveLayoutForDownloadTemplate: canvas2 size: " + canvas.getWidth() + "x" + canvas.getHeight() + ", textStartX: "+textStartX+", rect: "+rectF2+", textWidth: "+textWidth+", centerX: "+centerX+", centerY: "+centerY);

									canvas.save();
									canvas.rotate(element1.getRotation(), centerX, centerY);

									canvas.drawText(text, textStartX, rectF2.top + offset, paint);
									canvas.restore();
								}else{
									canvas.drawText(title[index], x, rectF2.top + offset, paint);
								}
							}catch (Throwable e){
								e.printStackTrace();
								canvas.drawText(title[index], x, rectF2.top + offset, paint);
							}
						}
					}

					index++;

				}

				if (element instanceof CoverLayoutEngine.Graphics) {

					//Logo, icon, spine and page background graphics are skipped
					if(((CoverLayoutEngine.Graphics)element).getGraphicType() == CoverLayoutEngine.Element.Type.LOGO
							|| ((CoverLayoutEngine.Graphics)element).getGraphicType() == CoverLayoutEngine.Element.Type.ICON
							|| ((CoverLayoutEngine.Graphics)element).getGraphicType() == CoverLayoutEngine.Element.Type.SPINE
							|| ((CoverLayoutEngine.Graphics)element).getGraphicType() == CoverLayoutEngine.Element.Type.PAGE_BG
							){
						Log.d(TAG, "saveLayoutForDownloadTemplate: Graphics: skip: "+((CoverLayoutEngine.Graphics)element).getGraphicType());
						continue;
					}

					RectF rectF = ((CoverLayoutEngine.Graphics) element).getRect();

					Log.d(TAG, "saveLayoutForDownloadTemplate: Graphics: rect: "+rectF.toString()+", layoutStart: "+layoutStart);

					// Graphics use the full canvas width, not the spread width used for images,
					// colors and text, and only the left edge is shifted by layoutStart. For
					// example, left 0.5 with layoutStart 0.5089 on a 1000 px canvas gives a left
					// edge of -8.
					Rect dst = new Rect((int) ((rectF.left - layoutStart) * canvas.getWidth()), (int) (rectF.top * canvas.getHeight()), (int) (rectF.right * canvas.getWidth()), (int) (rectF.bottom * canvas.getHeight()));

					Log.d(TAG, "saveLayoutForDownloadTemplate: Graphics: dst: "+dst.toString());

					// A source that is not an AssetsSource throws here. The outer catch then stops
					// drawing all remaining elements.
					CoverLayoutEngine.AssetsSource assetsSource = ((CoverLayoutEngine.AssetsSource) (((CoverLayoutEngine.Graphics) element).getSource()));

					Log.d(TAG, "saveLayoutForDownloadTemplate: Graphics: assetsSource.getAssetName(): "+assetsSource.getAssetName());

					Bitmap bitmap = null;

					CoverLayoutEngine.AssetsSource.Type type = assetsSource.getType();
					switch (type) {

						case DRAWABLE:

							Drawable d = context.getResources().getDrawable(assetsSource.getDrawableID());

							int drawableWidth = d.getIntrinsicWidth();
							int drawableHeight = d.getIntrinsicHeight();
							Log.d(TAG, "saveLayoutForDownloadTemplate: drawable size " + drawableWidth + " " + drawableHeight);

							float dstRatio = (float) dst.width() / dst.height();
							float textureRatio = (float) drawableWidth / drawableHeight;

							canvas.save();
							canvas.clipRect(dst);

							Log.d(TAG, "saveLayoutForDownloadTemplate: canvas2 clipRect: "+canvas.getClipBounds());

							RectF srcRectF = ((CoverLayoutEngine.Graphics) element).getSourceRect();

							if(srcRectF!=null){

								Log.d(TAG, "saveLayoutForDownloadTemplate: canvas2 srcRect: "+srcRectF);

								// Each edge of dst is multiplied by the matching srcRectF edge, so
								// (0,0,1,1) leaves dst unchanged. The clip was already set from
								// the unscaled dst, so drawing never spills past it.
								dst = new Rect((int)(srcRectF.left * dst.left),(int) (srcRectF.top * dst.top),(int) (srcRectF.right * dst.right),(int) (srcRectF.bottom * dst.bottom));

								Log.d(TAG, "saveLayoutForDownloadTemplate: canvas2 dst2: "+dst);
							}

							// setBounds(dst) alone would squeeze the drawable into dst's aspect.
							// Scaling the canvas by the ratio of the two aspects restores it about
							// the dst center. For example, texture ratio 2.0 over dst ratio 1.0
							// doubles the x scale. The clip set earlier trims the overflow.
							if (textureRatio > dstRatio) {
								//drawable is wider than dst, stretch horizontally around the dst center
								canvas.translate(0.5f * dst.width() + dst.left, 0f);

								float ancWidth = canvas.getClipBounds().right - canvas.getClipBounds().left;

								canvas.scale(textureRatio / dstRatio, 1f);

								float postAncWidth = canvas.getClipBounds().right - canvas.getClipBounds().left;

								float offsetX = 0.5f * (ancWidth - postAncWidth);

								canvas.translate(-(0.5f * (canvas.getClipBounds().width())) - dst.left - offsetX, 0f);
							} else {
								//otherwise stretch vertically
								canvas.translate(0f, 0.5f * dst.height());

								float ancHeight = canvas.getClipBounds().bottom - canvas.getClipBounds().top;

								canvas.scale(1f, dstRatio / textureRatio);

								float postAncHeight = canvas.getClipBounds().bottom - canvas.getClipBounds().top;

								float offsetY = 0.5f * (ancHeight - postAncHeight);

								canvas.translate(0f, -(0.5f * canvas.getClipBounds().height()) - offsetY);
							}

							d.setBounds(dst);
							d.draw(canvas);

							canvas.restore();

							break;

						default:

							try {

								/// bmpFactoryOptions and bitmap created is used for loading
								/// overlay asset bitmap from bitmap resource
								BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
								// A sample size of 1 decodes the overlay at full resolution.
								bmpFactoryOptions.inSampleSize = 1;

								Log.i(TAG, "saveLayoutForDownloadTemplate: Graphics: BITMAP");

								// Names containing the external storage path or the package name
								// are read as files; anything else is opened from the app's
								// assets.
								if (assetsSource.getAssetName().contains(
										Environment.getExternalStorageDirectory().getAbsolutePath()) ||
										assetsSource.getAssetName().contains(
												context.getPackageName())) {

									bitmap = BitmapFactory.decodeFile(assetsSource.getAssetName(), bmpFactoryOptions);
								} else {
									bitmap = BitmapFactory.decodeStream(context.getAssets().open(assetsSource.getAssetName()), new Rect(), bmpFactoryOptions);
								}
							}catch (Exception e){
								Log.e("Error",e.getMessage());
								e.printStackTrace();
								// If decoding fails, the break drops only this graphic and the
								// loop goes on to the next element.
								break;
							}

							try {
								// cropRectF is in bitmap pixels and truncated to ints. If the crop
								// fails, the uncropped bitmap is used.
								if (cropRectF != null) {
									bitmap = Bitmap.createBitmap(bitmap, (int) cropRectF.left,
											(int) cropRectF.top,
											(int) cropRectF.width(),
											(int) cropRectF.height());
									Log.i(TAG, "saveLayoutForDownloadTemplate: Graphics: cropRectF: "+cropRectF.toString());
								}
							}catch(Throwable e){
								e.printStackTrace();
							}

							if(bitmap!=null){

								Log.i(TAG, "saveLayoutForDownloadTemplte: Graphics: bitmap.getWidth(): " + bitmap.getWidth() + ", bitmap.getHeight(): " + bitmap.getHeight());
								Log.i(TAG, "saveLayoutForDownloadTemplate: Graphics: coverMarginLeft: " + coverMarginLeft + ", coverMarginTop: " + coverMarginTop + ", coverMarginRight: " + coverMarginRight + ", coverMarginBottom: " + coverMarginBottom+", margin: "+margin);

								try {
									float coverRatio = ixriTra.getIxriTraParameters().getCoverAspectRatio();

									// (-left + 1) + (right - 1) reduces to rect.right - rect.left,
									// the rect width in layout units. For example, left -0.1 and
									// right 1.1 give 1.2, so a 1200 px wide bitmap gives 1000 px
									// per layout unit.
									float imageWidthRatio = (bitmap.getWidth() / ((-rectF.left + 1) + (rectF.right - 1)));
									float imageHeightRatio = (bitmap.getHeight() / ((-rectF.top + 1) + (rectF.bottom - 1)));

									//scale the margins of the template rect to the bitmap's pixel size
									int coverMarginTopImgRatio = (int) (Math.abs(rectF.top) * imageHeightRatio);
									int coverMarginRightImgRatio = (int) ((rectF.right - 1.0) * imageWidthRatio);
									int coverMarginBottomImgRatio = (int) ((rectF.bottom - 1.0) * imageHeightRatio);

									int destHeight = canvas.getHeight();

									// The cover height is what is left after both vertical
									// margins, and the width follows from the book's cover aspect
									// ratio. For example, 1100 - 50 - 50 = 1000 px high, and at
									// ratio 0.75 it is 750 px wide. Drawn 2000 px high, that cover
									// needs 750 * 2000 / 1000 = 1500 px of canvas width.
									int coverHeightImgRatio = bitmap.getHeight() - coverMarginTopImgRatio - coverMarginBottomImgRatio;
									int coverWidthImgRatio = (int) (coverHeightImgRatio * coverRatio);

									// The left margin is whatever remains after the right margin
									// and the computed cover width, so it absorbs any rounding
									// from the int casts.
									int coverMarginLeftImgRatio = bitmap.getWidth() - coverMarginRightImgRatio - coverWidthImgRatio;
									int coverCanvasWidthImgRatio = (int) (coverWidthImgRatio * 1.0f * destHeight / (float) coverHeightImgRatio);
									
									Log.i(TAG, "saveLayoutForDownloadTemplate: Graphics: coverHeight: " + coverHeightImgRatio + ", coverWidth: " + coverWidthImgRatio + ", coverCanvasWidth: " + coverCanvasWidthImgRatio + ", coverCanvasHeight: " + destHeight);
									Log.i(TAG, "saveLayoutForDownloadTemplate: Graphics: marginLeft: " + coverMarginLeftImgRatio + ", marginTop: " + coverMarginTopImgRatio + ", marginRight: " + coverMarginRightImgRatio + ", marginBottom: " + coverMarginBottomImgRatio + ", canvas2.getWidth(): " + canvas.getWidth());
									Log.i(TAG, "saveLayoutForDownloadTemplate: SRC: (" + coverMarginLeftImgRatio + ", " + coverMarginTopImgRatio + ", " + (coverMarginLeftImgRatio + coverWidthImgRatio) + ", " + (coverMarginTopImgRatio + coverHeightImgRatio) + ")");
									Log.i(TAG, "saveLayoutForDownloadTemplate: DST: (" + (canvas.getWidth() - coverCanvasWidthImgRatio) + ", 0, " + canvas.getWidth() + ", " + destHeight + ")");

									try {
										Rect canvasCoverRect;
										Rect srcCoverRect;
										// For right-to-left layouts the cover area is cut out
										// first and then mirrored, so the source becomes the whole
										// mirrored bitmap.
										if(isRTL(context)) {
											//If RTL, flip the image!
											bitmap = Bitmap.createBitmap(bitmap, coverMarginLeftImgRatio, coverMarginTopImgRatio, coverWidthImgRatio, coverHeightImgRatio);

											Matrix matrix = new Matrix();
											matrix.postScale(-1, 1, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
											bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

											srcCoverRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
											canvasCoverRect = new Rect(canvas.getWidth() - coverCanvasWidthImgRatio, 0, canvas.getWidth(), destHeight);
										}else{
											srcCoverRect = new Rect(coverMarginLeftImgRatio, coverMarginTopImgRatio, coverMarginLeftImgRatio + coverWidthImgRatio, coverMarginTopImgRatio + coverHeightImgRatio);
											canvasCoverRect = new Rect(canvas.getWidth() - coverCanvasWidthImgRatio, 0, canvas.getWidth(), destHeight);
										}
										canvas.drawBitmap(bitmap, srcCoverRect, canvasCoverRect, null);

										if(!bitmap.isRecycled()){
											bitmap.recycle();
										}

									} catch (Exception e) {
										Log.e("Error", e.getMessage());
										e.printStackTrace();
									}
								} catch (Exception e) {
									Log.e("Error", e.getMessage());
									e.printStackTrace();
								}

							}
							break;
					}

				}
			}

			Log.i(TAG, "saveLayoutForDownloadTemplate: photoElevation: "+photoElevation);

			// When elevation is positive, the cover photo is drawn again after all elements so it
			// lies above the graphics and text.
			if(photoElevation>0){

				for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {

					if(element instanceof CoverLayoutEngine.Image){
						Log.i(TAG, "saveLayoutForDownloadTemplate: draw photo one more time! ");
						RectF rectF = ((CoverLayoutEngine.Image) element).getRect();
						Log.d(TAG, "saveLayoutForDownloadTemplate: image rect "+rectF.toString());

						Bitmap bitmap = null;
						if(ixriTra!=null && ixriTra.getBookCoverPhoto(context,0)!=null){

							int canvas2Width = (int) (canvas.getHeight() * coverSpreadRatio);
							Rect dst = new Rect((int) (rectF.left * canvas2Width), (int) (rectF.top * canvas.getHeight()), (int) (rectF.right * canvas2Width), (int) (rectF.bottom * canvas.getHeight()));

							dst.offset(canvas.getWidth()-canvas2Width,0);
							Log.d(TAG, "saveLayoutForDownloadTemplate: image dst "+dst.toString());

							CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(context, ixriTra,0);

							if(ixriTra!=null && ixriTra.getBookCoverPhoto(context,0)!=null) {
								bitmap = MediaUtils.decodeImageFile(context, ixriTra.getBookCoverPhoto(context, 0), Math.max(dst.width(), dst.height()));
							}

							if(bitmap!=null) {

								try {
									if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX
											|| IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

										String filterName = coverPage.getFilter();
										Log.d(TAG, "saveLayoutForDownloadTemplate: filterName: " + filterName);

										if (filterName != null) {

											Bitmap tempBitmap = null;
											if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
												Log.d(TAG, "saveLayoutForDownloadTemplate: AUTO MvEffects: start");
												long timeStart = System.currentTimeMillis();
												tempBitmap = MvEffects.applyFilter(bitmap, MvEffects.Type.AUTOFIX);
												Log.d(TAG, "saveLayoutForDownloadTemplate: AUTO MvEffects: timeTaken: " + (System.currentTimeMillis() - timeStart) + " ms");
											} else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
												Log.d(TAG, "saveLayoutForDownloadTemplate: GRAYSCALE MvEffects: start");
												long timeStart = System.currentTimeMillis();
												tempBitmap = MvEffects.applyFilter(bitmap, MvEffects.Type.GRAYSCALE);
												Log.d(TAG, "saveLayoutForDownloadTemplate: GRAYSCALE MvEffects: timeTaken: " + (System.currentTimeMillis() - timeStart) + " ms");
											} else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
												Log.d(TAG, "saveLayoutForDownloadTemplate: SEPIA MvEffects: start");
												long timeStart = System.currentTimeMillis();
												tempBitmap = MvEffects.applyFilter(bitmap, MvEffects.Type.SEPIA);
												Log.d(TAG, "saveLayoutForDownloadTemplate: SEPIA MvEffects: timeTaken: " + (System.currentTimeMillis() - timeStart) + " ms");
											}

											if (tempBitmap != null) {
												Bitmap bitmap2 = tempBitmap.copy(tempBitmap.getConfig(), false);
												if (!tempBitmap.isRecycled()) {
													if (tempBitmap != bitmap2) {
														tempBitmap.recycle();
													}
												}
												bitmap = bitmap2;
											}
										}
									} else {
										if (IxriTraUiEngine.getInstance().getFilter(context, null) == CollectionMediaDescriptorDatabase.Filter.AUTO) {
											Bitmap tempBitmap = AutoCorrect.process(bitmap, AutoCorrect.Method.Default, true, true);
											if (tempBitmap != null) {
												Bitmap bitmap2 = tempBitmap.copy(tempBitmap.getConfig(), false);
												if (!tempBitmap.isRecycled()) {
													if (tempBitmap != bitmap2) {
														tempBitmap.recycle();
													}
												}
												bitmap = bitmap2;
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								try {

									JsonEngine.PageX pageX = new JsonEngine.PageX(coverPage);
									RectF srcRect = pageX.getSourceRect();

									if (srcRect != null) {

										//update srcRect based on templateLayout for ArtWrap
										if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX
												|| IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

											// In this second pass the wrapped shift is the spine's
											// share of the full spread, not targetRect.left. With
											// the defaults, 96 / (206 * 2 + 96) ≈ 0.189 of the
											// source width is skipped.
											if (CoverControlBuilder.getCoverType(context, ixriTra.getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.WRAPPED) {
												float coverSpineRatio = coverSpine /(coverWidth * 2.0f + coverSpine);
												srcRect = new RectF(srcRect.left + srcRect.width() * coverSpineRatio, srcRect.top, srcRect.right, srcRect.bottom);
												Log.d(TAG, "saveLayoutForDownloadTemplate: sourceRect new " + srcRect);
											}
										}

										//cropRectF is only used for Graphics
										RectF sourceRect = IxriTraUiEngine.prepareSourceRect(srcRect, bitmap.getWidth(), bitmap.getHeight(), pageX.getUserRotation(), dst.width() * 1.0f / (float) dst.height());
										canvas.save();

										Matrix matrix = IxriTraUiEngine.prepareMatrix(sourceRect, bitmap.getWidth(), bitmap.getHeight(), pageX.getUserRotation(), pageX.getFlip(), dst.width(), dst.height());
										matrix.postTranslate(dst.left, dst.top);

										canvas.clipRect(dst);
										canvas.drawBitmap(bitmap, matrix, null);
										canvas.restore();
										if (!bitmap.isRecycled()) {
											bitmap.recycle();
										}
									}

								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
						}
					}
				}

			}

		}catch(Throwable e){
			e.printStackTrace();
		}
	}


}
