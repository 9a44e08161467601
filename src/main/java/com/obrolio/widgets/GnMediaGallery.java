/*
 * Shows a set of images as a table grid, reading a DtMedia list of MediaAddress entries in setData
 * and loading each one from a file path or from the storage file service. Each entry is scaled to
 * the column width and passed to addElement, which records the path and drawable in two parallel
 * lists and places an ImageView into the next free cell through addCell. Tapping a cell lays an
 * enlarged copy over the activity's content root. A long click, when deletion is allowed, finds
 * the linked GnMediaAction, confirms the deletion, removes the address there and reloads the
 * gallery from that action's data. getData rebuilds the value from the stored paths, and
 * invokeObrolioMethod applies layout attributes, which must come before images are added because
 * rows are built with the current column count.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;

import com.enaikoon.ag.storage.api.entity.NamedInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils;
import com.obrolio.utils.TableBootstrap;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetOrientationChange;

import org.apache.commons.io.IOUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Data holder for multiple images (image gallery), laid out as a table. Tapping an image shows it enlarged on top of
 * the activity, a long click can delete it through the linked {@link GnMediaAction}.
 */
public class GnMediaGallery extends TableLayout implements GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetOrientationChange {

    private static final String TAG = GnMediaGallery.class.getName();
    /**
     * Only the most recent database entry id is kept; addImageToGalleryFromDatabase sets it, and
     * the tap handler uses it to fetch a full image that cannot be decoded from a file path.
     */
    String entryId;
    /**
     * A numeric value is used as a view id searched under the parent view; any other value is
     * passed to ActionHandler.findTarget.
     */
    private String gnMediaActionID = null;
    private boolean isAllowPhotoDeletion = false;
    /**
     * Used both as the number of cells per row and as the divisor for the thumbnail width, so a
     * value of 0 makes the width division throw ArithmeticException.
     */
    int numberOfColumns = 3;
    /**
     * Spacing values are in dp and are turned into pixels by appending "dp", so 5 becomes "5dp"
     * before TableBootstrap.toPixels converts it.
     */
    int itemHorizontalSpacing = 5;
    int itemVerticalSpacing = 5;
    /**
     * When true, thumbnails are square (width by width); when false, their height follows the
     * source image's aspect ratio.
     */
    boolean itemSameSize = true;
    /**
     * When true, addElement calls cleanWidget first, so only the newest image stays in the
     * gallery.
     */
    boolean isClearOnNewDataAdd = false;
    /**
     * Integer.MAX_VALUE marks that no item background color was set, and addImageViewToCell skips
     * setBackgroundColor in that case.
     */
    int backgroundItemColor = Integer.MAX_VALUE;
    /**
     * Parallel to storedDrawables: index i of one list belongs with index i of the other, and
     * onOrientationChange relies on this pairing.
     */
    private ArrayList<String> storedPaths;
    private ArrayList<Drawable> storedDrawables;
    Context context;
    
    private int orientation;
    
    /**
     * Used for programmatic creation; the XML constructor below leaves the orientation field at 0.
     */
    public GnMediaGallery(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
    }

    public GnMediaGallery(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Sets the number of columns of the gallery table
     * 
     * @param numberOfColumns
     *            number of columns
     */
    public void setnumberOfColumns(final int numberOfColumns) {
        this.numberOfColumns = numberOfColumns;
    }

    /**
     * 
     * @param isClearOnNewDataAdd
     */
    public void setClearOnNewDataAdd(final boolean isClearOnNewDataAdd) {
        this.isClearOnNewDataAdd = isClearOnNewDataAdd;
    }

    /**
     * Get number of columns for this table
     * 
     * @return number of column
     */
    public int getNumberOfColumns() {
        return this.numberOfColumns;
    }

    /**
     * Adds a given view to table as a TableRow with LinearLayout as child
     * 
     * @param view
     *            View that will be added to table
     */
    private void addCell(final View view) {
        // An empty table gets its first row, made of numberOfColumns empty LinearLayout cells, and
        // the view goes into cell 0. Later calls look for the first empty cell in the last row.
        // For example, with 3 columns the fourth image finds all three cells full, so a new row is
        // built and the image goes into its cell 0.
        if (this.getChildCount() == 0) {
            final TableRow row = new TableRow(this.context);
            for (int i = 0; i < this.numberOfColumns; i++) {
                final LinearLayout linearLayout = new LinearLayout(this.context);
                linearLayout.setPadding(
                        TableBootstrap.toPixels(Integer.toString(this.itemHorizontalSpacing) + "dp", this.context.getResources().getDisplayMetrics()),
                        TableBootstrap.toPixels(Integer.toString(this.itemVerticalSpacing) + "dp", this.context.getResources().getDisplayMetrics()),
                        TableBootstrap.toPixels(Integer.toString(this.itemHorizontalSpacing) + "dp", this.context.getResources().getDisplayMetrics()),
                        TableBootstrap.toPixels(Integer.toString(this.itemVerticalSpacing) + "dp", this.context.getResources().getDisplayMetrics()));

                // A width of 0 with weight 1 makes the TableRow split its width evenly between all
                // cells.
                linearLayout.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

                linearLayout.setGravity(Gravity.CENTER);
                row.addView(linearLayout, i);
            }
            ((LinearLayout) row.getChildAt(0)).addView(view);
            this.addView(row);
        } else {
            TableRow row;
            boolean alreadyAdded = false;
            // Only the last row is scanned, so cells are filled left to right and earlier rows are
            // never revisited.
            row = (TableRow) this.getChildAt(this.getChildCount() - 1);
            for (int i = 0; i < this.numberOfColumns; i++) {
                final LinearLayout child = (LinearLayout) row.getChildAt(i);
                if (child.getChildCount() == 0) {
                    child.addView(view);
                    alreadyAdded = true;
                    break;
                }
            }

            // last row is full, start a new one
            if (alreadyAdded == false) {
                row = new TableRow(this.context);

                for (int i = 0; i < this.numberOfColumns; i++) {
                    final LinearLayout linearLayout = new LinearLayout(this.context);
                    linearLayout.setPadding(
                            TableBootstrap.toPixels(Integer.toString(this.itemHorizontalSpacing) + "dp", this.context.getResources().getDisplayMetrics()),
                            TableBootstrap.toPixels(Integer.toString(this.itemVerticalSpacing) + "dp", this.context.getResources().getDisplayMetrics()),
                            TableBootstrap.toPixels(Integer.toString(this.itemHorizontalSpacing) + "dp", this.context.getResources().getDisplayMetrics()),
                            TableBootstrap.toPixels(Integer.toString(this.itemVerticalSpacing) + "dp", this.context.getResources().getDisplayMetrics()));

                    linearLayout.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

                    linearLayout.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

                    linearLayout.setGravity(Gravity.CENTER);
                    row.addView(linearLayout, i);
                }
                final LinearLayout linearLayout = (LinearLayout) row.getChildAt(0);

                // A freshly built row is empty, so the view lands in its first cell.
                linearLayout.addView(view, linearLayout.getChildCount());

                this.addView(row);
            }
        }

    }

    /**
     * Removes only the rows; the stored path and drawable lists stay, which lets
     * onOrientationChange rebuild the cells from them.
     */
    public void clearViews() {
        this.removeAllViews();
    }

    public ArrayList<String> getStoredPaths() {
        // When nothing is stored, a new empty list is returned, so adding to it does not reach the
        // widget; otherwise the live list is returned.
        if (this.storedPaths == null || this.storedPaths.size() <= 0) return new ArrayList<String>();
        return this.storedPaths;
    }

    /**
     * 
     * @param storedPaths
     */
    public void setStoredPaths(final ArrayList<String> storedPaths) {
        if (this.storedPaths == null) this.storedPaths = new ArrayList<String>();
        // The field ends up referring to the caller's list itself, so later changes on either side
        // are shared.
        this.storedPaths = storedPaths;
    }

    /**
     * 
     * @param path
     */
    private void addToStoredPath(final String path) {
        if (this.storedPaths == null) this.storedPaths = new ArrayList<String>();
        this.storedPaths.add(path);
    }

    public ArrayList<Drawable> getStoredDrawables() {
        if (this.storedDrawables == null || this.storedDrawables.size() <= 0) return new ArrayList<Drawable>();
        return this.storedDrawables;
    }

    public void setStoredDrawables(final ArrayList<Drawable> storedDrawables) {
        if (this.storedDrawables == null) this.storedDrawables = new ArrayList<Drawable>();
        this.storedDrawables = storedDrawables;
    }

    /**
     * 
     * @param drawable
     */
    private void addToStoredDrawable(final Drawable drawable) {
        if (this.storedDrawables == null) this.storedDrawables = new ArrayList<Drawable>();
        this.storedDrawables.add(drawable);
    }

    /**
     * Returns id of the Gn:MediaAction controlling this data
     * 
     * @return Returns id of the Gn:MediaAction controlling this data
     */
    public String getGnMediaActionID() {
        return this.gnMediaActionID;
    }

    /**
     * Sets id of the Gn:MediaAction controlling this data
     * 
     * @param idPhotoAction
     *            id of the Gn:MediaAction that controls this data
     */
    public void setGnMediaActionID(final String idPhotoAction) {
        this.gnMediaActionID = idPhotoAction;
    }

    /**
     * @return Is allow delete photos in gallery
     */
    public boolean isAllowPhotoDeletion() {
        return this.isAllowPhotoDeletion;
    }

    /**
     * @param isAllowPhotoDeletion
     *            Is allow delete photos in gallery
     */
    public void setAllowPhotoDeletion(final boolean isAllowPhotoDeletion) {
        this.isAllowPhotoDeletion = isAllowPhotoDeletion;
    }

    @Override
    public void setupWidget() {
        // Starts each setup from an empty widget, which recycles any bitmaps still held.
        this.cleanWidget();
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void backLoad() {

    }

    @Override
    public void onOrientationChange() {

        // Rebuilds the cells from the stored drawables in their original order, reusing the same
        // drawables without rescaling them. It calls addImageViewToCell rather than addElement so
        // that the stored lists are not appended a second time.
        this.clearViews();

        if (this.storedDrawables != null) {

            int i = 0;
            for (final Drawable drawable : this.storedDrawables) {
                // storedPaths.get(i) assumes that both lists have the same length, as addElement
                // keeps them.
                this.addImageViewToCell(this.storedPaths.get(i), drawable);
                i++;
            }

        }

    }

    /**
     * 
     * @param path
     * @param image
     */
    public void addElement(final String path, final Drawable image) {

        if (this.isClearOnNewDataAdd == true) this.cleanWidget();
        // The path and drawable are stored before the view is built, keeping both lists in step
        // for later rebuilds and for getData.
        this.addToStoredPath(path);
        this.addToStoredDrawable(image);
        this.addImageViewToCell(path, image);
    }

    /**
     * 
     * @param path
     * @param image
     */
    private void addImageViewToCell(final String path, final Drawable image) {
        final ImageView imageView = new ImageView(this.context);
        // The tag carries the path, which the tap handler uses to load the large image and the
        // long-click handler uses to match a MediaAddress.
        imageView.setTag(path);

        imageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        imageView.setImageDrawable(image);

        if (this.backgroundItemColor != Integer.MAX_VALUE) imageView.setBackgroundColor(this.backgroundItemColor);

        imageView.setAdjustViewBounds(true);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // On API 28 and above, focus is cleared and the keyboard is hidden before the
                // overlay appears.
                if (Build.VERSION.SDK_INT >= 28) ((Activity) context).getWindow().getDecorView().clearFocus();
                ActionHandler.hideKeyboard();
                final Display display = ((LayoutActivity) GnMediaGallery.this.context).getWindowManager().getDefaultDisplay();
                // Picture view will have half width and height of actual screen
                final int width = display.getWidth() / 2;
                final int height = display.getHeight() / 2;
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // -1 is RelativeLayout.TRUE, which centres the overlay in its parent.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

                final ViewGroup topView = getLytActivity().contentRoot;
                // Tagging the content root lets the delete handler recognise an overlay image by
                // its parent's tag and close it.
                topView.setTag("topView");
                // First tries the tag as a file path. A null result falls back to the storage file
                // service using entryId and the same tag as the media id.
                Bitmap image = BitmapUtils.decodeSampledBitmap((String) v.getTag(), width, height);
                if (image == null) {
					NamedInputStream inputStream = getInputStreamById(entryId, (String) v.getTag());
					if (inputStream != null) {
						// Assumes that the stream decodes to a BitmapDrawable.
						Bitmap temp = ((BitmapDrawable) Drawable.createFromStream(
								inputStream, inputStream.getName())).getBitmap();
						IOUtils.closeQuietly(inputStream);
						image = ThumbnailUtils.extractThumbnail(temp, width,
								height);
						// The temporary full bitmap is recycled once the thumbnail has been taken
						// from it.
						temp.recycle();
					}
				}

                final ImageView topImageView = new ImageView(GnMediaGallery.this.context);

                topImageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                topImageView.setBackgroundColor(Color.BLACK);
                topImageView.setImageBitmap(image);
                topImageView.setAdjustViewBounds(true);

                final ImageView topImageViewBuffer = new ImageView(GnMediaGallery.this.context);

				topImageViewBuffer
						.setLayoutParams(new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT));

                topImageViewBuffer.setBackgroundColor(Color.BLACK);
                topImageViewBuffer.setImageBitmap(image);
                topImageViewBuffer.setAdjustViewBounds(true);

				topImageView.setClickable(true);
                
				// The overlay carries the same path tag so that a long click on it can match and
				// delete the same address.
				topImageView.setTag(path);

				topImageView.setOnLongClickListener(new DeletePhotoLongClickListener());

                // The overlay fills the content root centred on top of the activity; the delete
                // flow removes it through removeTopImage.
                topView.addView(topImageView, layoutParams);

            }
        });

        // The thumbnail and the overlay share the same deletion behaviour.
        imageView.setOnLongClickListener(new DeletePhotoLongClickListener());

        this.addCell(imageView);
    }

    /**
     * 
     * @return itemHorizontalSpacing
     */
    public int getitemHorizontalSpacing() {
        return this.itemHorizontalSpacing;
    }

    /**
     * 
     * @param itemHorizontalSpacing
     */
    public void setitemHorizontalSpacing(final int itemHorizontalSpacing) {
        this.itemHorizontalSpacing = itemHorizontalSpacing;
    }

    /**
     * 
     * @return itemVerticalSpacing
     */
    public int getitemVerticalSpacing() {
        return this.itemVerticalSpacing;
    }

    /**
     * 
     * @param itemVerticalSpacing
     */
    public void setitemVerticalSpacing(final int itemVerticalSpacing) {
        this.itemVerticalSpacing = itemVerticalSpacing;
    }

    /**
     * 
     * @return itemSameSize
     */
    public boolean isItemSameSize() {
        return this.itemSameSize;
    }

    /**
     * 
     * @param itemSameSize
     */
    public void setitemSameSize(final boolean itemSameSize) {
        this.itemSameSize = itemSameSize;
    }

    /**
     * 
     * @return backgroundItemColor
     */
    public int getbackgroundItemColor() {
        return this.backgroundItemColor;
    }

    /**
     * 
     * @param backgroundItemColor
     */
    public void setbackgroundItemColor(final int backgroundItemColor) {
        this.backgroundItemColor = backgroundItemColor;
    }

	private LayoutActivity getLytActivity() {
		// Assumes the gallery lives inside a LayoutActivity; any other context makes this cast
		// throw.
		return (LayoutActivity) context;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	private NamedInputStream getInputStreamById(String entryId, String mediaId) {
		// Looks the file up by entry id and media id in the file service of the current
		// application's app id.
		return StorageHandler.getInstance()
				.createFileService(
						ObrolioLauncherApplication.getInstance().getObrolioApp()
								.getAppId()).getFileById(entryId, mediaId);
	}

    /**
     * Clears the paths, recycles the bitmaps of the stored BitmapDrawables, drops the drawable
     * list and removes all views. Any later add starts from fresh lists.
     */
    public void cleanWidget() {
        if (this.storedPaths != null) this.storedPaths.clear();
        if (this.storedDrawables != null) {
            for (final Drawable drawable : this.storedDrawables) {
                // Bitmaps of BitmapDrawables are recycled, so these drawables must not be shown
                // again afterwards; other drawables are only dropped.
                if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                    ((BitmapDrawable) drawable).getBitmap().recycle();
                }
            }
            this.storedDrawables.clear();
            // Setting the list to null makes onOrientationChange skip rebuilding until a new
            // element is added.
            this.storedDrawables = null;
        }
        this.clearViews();
    }

    /**
     * 
     * @param path
     */
    public void addImageToGalleryFromFile(final MediaAddress path) {
        Bitmap scaledImage;
        BitmapDrawable drawableImage;
        try {
            final Display display = ((LayoutActivity) this.context).getWindowManager().getDefaultDisplay();
            // Each thumbnail gets one column's share of the screen width; for example, 1080
            // divided by 3 columns gives 360, so square items are 360 by 360.
            final int width = (display.getWidth()) / this.getNumberOfColumns();
            final Bitmap image = BitmapUtils.decodeSampledBitmap(path.getMediaAddress(), width, width);
            // A null decode also takes the square branch, so the ratio is never computed from a
            // missing bitmap.
            if (this.isItemSameSize() || image == null) {
                scaledImage = ThumbnailUtils.extractThumbnail(image, width, width);
            } else {
                // For example, an 800 by 600 source with a width of 360 gives a ratio of 0.75 and
                // a thumbnail of 360 by 270.
                final double ratio = (double) image.getHeight() / (double) image.getWidth();
                scaledImage = ThumbnailUtils.extractThumbnail(image, width, (int) (width * ratio));
            }
            drawableImage = new BitmapDrawable(this.context.getResources(), scaledImage);
            this.addElement(path.getMediaAddress(), drawableImage);
        } catch (final OutOfMemoryError e) {
            // On OutOfMemoryError the image is skipped, and an error dialog shows the resource
            // message followed by the path.
            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxErrorOutOfMemory") + path.getMediaAddress());
        }
    }

	public void addImageToGalleryFromDatabase(MediaAddress path) {
		NamedInputStream inputStream;
        Bitmap scaledImage;
        BitmapDrawable drawableImage;
        final Display display = ((LayoutActivity) this.context).getWindowManager().getDefaultDisplay();
        final int width = (display.getWidth()) / this.getNumberOfColumns();
        // Stored before loading so that a later tap can fetch the full image of this entry.
        this.setEntryId(path.getDbEntryId());
        try {
			inputStream = getInputStreamById(path.getDbEntryId(),
					path.getMediaAddress());
			// A null stream adds nothing and leaves the visibility unchanged.
			if (inputStream != null) {
				Drawable image = null;
				image = Drawable.createFromStream(inputStream,
						inputStream.getName());
				IOUtils.closeQuietly(inputStream);
				// Data that decodes to no image is skipped.
				if (image == null) return;
				final Bitmap finalImage;
				// nine-patch drawables have no backing bitmap, so render them into one
				if (image instanceof NinePatchDrawable) {
					finalImage = Bitmap.createBitmap(
							image.getMinimumWidth(),
							image.getMinimumHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(finalImage);
					image.setBounds(0, 0, canvas.getWidth(),
							canvas.getHeight());
					image.draw(canvas);
				} else {
					// Any image that is not a nine-patch is taken to be a BitmapDrawable.
					finalImage = ((BitmapDrawable) image).getBitmap();

				}

                if (this.isItemSameSize()) {
                    scaledImage = ThumbnailUtils.extractThumbnail(finalImage, width, width);
                } else {
                    final double ratio = (double) finalImage.getHeight() / (double) finalImage.getWidth();
                    scaledImage = ThumbnailUtils.extractThumbnail(finalImage, width, (int) (width * ratio));
                }
                drawableImage = new BitmapDrawable(this.context.getResources(), scaledImage);
                this.addElement(path.getMediaAddress(), drawableImage);

				// A gallery hidden with GONE becomes visible once an image loaded from the
				// database has been added.
				if (this.getVisibility() == View.GONE) this.setVisibility(View.VISIBLE);
			}
        } catch (final OutOfMemoryError e) {
            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxErrorOutOfMemory") + path.getMediaAddress());
        }
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    /**
     * Long-click handler shared by the thumbnails and the enlarged overlay; it deletes through the
     * linked GnMediaAction after the user confirms.
     */
    class DeletePhotoLongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(final View v) {
			// Returns true even when deletion is off, consuming the long click so that no further
			// handling follows.
			if (!isAllowPhotoDeletion) {
				return true;
			}
			// A missing id is only logged; the lookup below still runs with it.
			if (gnMediaActionID == null) Logger.log(Logger.LogGroup.ACTION, TAG,
					"Missing gn:mediaActionId attribute on widget.");
			Object actionView = null;
			if (NumberUtils.isNumeric(gnMediaActionID)) {
				// A numeric id is looked up with findViewById under the parent view, so the
				// GnMediaAction must be inside the gallery's parent.
				actionView = ((View) getParent()).findViewById(Integer
						.valueOf(gnMediaActionID));
			} else {
				actionView = ActionHandler.findTarget(
						GnMediaGallery.this, gnMediaActionID);
			}

            if (actionView == null) {
                Logger.log(Logger.LogGroup.ACTION, TAG, "GnMediaAction with id given in attribute gn:mediaActionId can not be found: "
                        + GnMediaGallery.this.gnMediaActionID);
                return true;
            }
            if (!(actionView instanceof GnMediaAction)) {
                Logger.log(Logger.LogGroup.ACTION, TAG, "View with id given in attribute gn:mediaActionId is not GnMediaAction: "
                        + GnMediaGallery.this.gnMediaActionID);
                return true;
            }

            final GnMediaAction linkedGnMediaAction = (GnMediaAction) actionView;

            // The first address equal to the view's path tag opens the confirmation dialog; if
            // none matches, nothing happens and the click is still consumed.
            for (MediaAddress mediaAddress : linkedGnMediaAction.getStoredPaths().getMediaAddress()) {
                if (mediaAddress.getMediaAddress().equals(v.getTag())) {

                    // The dialog is built on the context held by StorageHandler rather than on the
                    // gallery's own context.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(StorageHandler.getInstance().getContext());
                    builder.setTitle(StringResources.getInstance().getString("@string/$msgBoxDeleteImageTitle"));
                    builder.setMessage(StringResources.getInstance().getString("@string/$msgBoxDeleteImageContent"));
                    builder.setPositiveButton(StringResources.getInstance().getString("@string/$msgBoxDeleteImageYes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The address is removed from the action's list first, so the count
                            // update, the deletion callback and the reload below all see the
                            // shortened list.
                            linkedGnMediaAction.getStoredPaths().getMediaAddress().remove(mediaAddress);
                            linkedGnMediaAction.updateCountOfStoredPaths();
                            linkedGnMediaAction.onGalleryPhotoDeleted();
                            // setData replaces the whole table, and clears it when the action's
                            // list becomes empty.
                            GnMediaGallery.this.setData(linkedGnMediaAction.getData());

                            // Remove TopView
                            if (v.getParent() != null && ((View) v.getParent()).getTag() != null
                                    && ((View) v.getParent()).getTag().equals("topView")) {
                                GnMediaGallery.this.getLytActivity().removeTopImage();
                            }

					}

				});
				builder.setNegativeButton(StringResources.getInstance().getString(
						"@string/$msgBoxDeleteImageNo"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								// do nothing
							}
						});
				// Only the first matching address is offered for deletion, because the handler
				// returns right after showing the dialog.
				builder.create().show();
				return true;
			}
		}
		return true;
		}

    }

	@Override
	public boolean invokeObrolioMethod(String id, View view, String method,
			String methodArg, LayoutParser layoutParser) {

		// Applies layout attributes by name; an unknown name returns false. Integer attributes
		// throw NumberFormatException on non-numeric text, and boolean attributes become false for
		// anything other than "true", ignoring case.
		switch (method) {
		case "gn:mediaActionId":
			gnMediaActionID = methodArg;
			break;
		case "gn:allowPhotoDeletion":
			isAllowPhotoDeletion = Boolean.parseBoolean(methodArg);
			break;
		case "gn:numberOfColumns":
			setnumberOfColumns(Integer.parseInt(methodArg));
			break;
		case "gn:itemHorizontalSpacing":
			setitemHorizontalSpacing(Integer.parseInt(methodArg));
			break;
		case "gn:itemVerticalSpacing":
			setitemVerticalSpacing(Integer.parseInt(methodArg));
			break;
		case "gn:itemSameSize":
			setitemSameSize(Boolean.parseBoolean(methodArg));
			break;
		case "gn:clearOnNewDataAdd":
			setClearOnNewDataAdd(Boolean.parseBoolean(methodArg));
			break;
		default:
			return false;
		}

        return true;
    }

    @Override
    public boolean setData(final GnValue data) {
        
        if (data == null) {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", this.getTag()) + ", type: NULL): NULL");
        } else {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", this.getTag()) + ", type: "
                    + data.getDatatype() + "): " + data.valueToString());
        }
        
        // A null value is replaced by an empty DtMedia, so the checks below never see null.
        final DtMedia dtMedia = (data != null && data.getValue() != null) ? (DtMedia) data.getValue() : new DtMedia();

        // A null value or an empty address list clears the gallery.
        if (data == null || data.getValue() == null || dtMedia.getMediaAddress().isEmpty()) {
            this.cleanWidget();
        }

		if (dtMedia.getMediaAddress().size() > 0) {

			// A non-empty list replaces all current images instead of appending. Addresses whose
			// source type is neither PATH nor DATABASE are skipped.
			this.cleanWidget();
			for (MediaAddress mediaAddress : dtMedia.getMediaAddress()) {

				switch (mediaAddress.getMediaSourceType()) {
				case PATH:
					addImageToGalleryFromFile(mediaAddress);
					break;
				case DATABASE:
					addImageToGalleryFromDatabase(mediaAddress);
					break;
				default:
					break;
				}
			}
		} else {
            Logger.log(Logger.LogGroup.GNVALUE, TAG, "Document that contains image ID is null");
        }
        // Returns true whether the gallery was filled or cleared.
        return true;
    }

    @Override
    public GnValue getData() {
        final GnValue data = new GnValue();
        // The data type comes from the gn:dataType tag value and defaults to PICTURES.
        final String dataType = ArrayUtils.getTagValue("gn:dataType", this.getTag());
        if (dataType == null) {
            data.setDatatype(DataType.PICTURES);
        } else {
            data.setDatatype(DataType.getDataTypeByValue(dataType));
        }

        final DtMedia dtMedia = new DtMedia();
        if (this.storedPaths != null) {
            // Each stored path becomes a MediaAddress built from the path string alone, in display
            // order.
            for (final String storedPath : this.storedPaths) {
				MediaAddress mediaAddress = new MediaAddress(storedPath);
				dtMedia.getMediaAddress().add(mediaAddress);
            }
        }
        data.setValue(dtMedia);

        Logger.log(Logger.LogGroup.GNVALUE, TAG, "getData() (id: " + ArrayUtils.getTagValue("android:id", this.getTag()) + ", type: "
                + data.getDatatype() + "): " + data.getValue());
        return data;
    }

    @Override
    public void onSetTagComplete(final Object arg0) {
        
    }

    @Override
    public void onAllMethodsInvoked(final View arg0) {
        
    }

    @Override
    public void setGlobalEventHandlerReference(final ActionResolver arg0) {
        
    }

    @Override
    public boolean addData(final GnValue data) {
        // Adding data is not supported here; the gallery only takes a whole list through setData.
        return false;
    }

}
