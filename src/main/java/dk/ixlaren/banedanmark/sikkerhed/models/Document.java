/*
 * Models one document read from JSON through Gson and ties it to its local PDF, thumbnail and
 * display rules. The category is resolved lazily through CategoryRepository, and child documents
 * are counted through a RuleRepository fetched from ServiceLocator on each call. Several getters
 * cache what they compute in fields (category, dates, parsed dates, color), so later changes to
 * the raw strings are not seen once a cache is filled. Visibility combines the category's enabled
 * state, parentage, expiry and a title prefix. compareTo orders by category, then by index, then
 * by number, title or start date.
 */
package dk.ixlaren.banedanmark.sikkerhed.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.commonsware.cwac.provider.StreamProvider;

import androidx.core.content.ContextCompat;

import dk.ixlaren.banedanmark.sikkerhed.CategoryRepository;
import dk.ixlaren.banedanmark.sikkerhed.R;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import logging.Logger;

import app.rules.RuleRepository;

import services.ServiceLocator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public final class Document implements Comparable<Document> {
    public static final Companion Companion = new Companion();
    private static final String FILE_EXTENSION_THUMBNAIL = ".png";
    private static final String TAG = Document.class.getSimpleName();
    private static final String TITLE_PREFIX_FOR_UNWANTED_DOCUMENTS = "Rettelse";
    private static final String CATEGORY_USING_IMAGE_TITLE_1 = "La";
    private static final String CATEGORY_USING_IMAGE_TITLE_2 = "Transit-La";
    private static final String CUSTOM_JSON_DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_IN_THE_FAR_FUTURE = "9999-12-31";
    private static final int DEFAULT_IMAGE_BACKGROUND_COLOR = Color.rgb(252, 122, 20);
    /**
     * Raw category name from the JSON "category" key; getCategory replaces an empty value with
     * "-".
     */
    @SerializedName("category")
    private String categoryName;
    /**
     * Transient fields such as this one are skipped by Gson and hold runtime state only.
     */
    private transient Category category;
    private final String id;
    private final String title;
    private final String url;
    @SerializedName("parentid")
    private final String parentId;
    private final String imageTitle;
    private final String imageBackgroundColor;
    private boolean read;
    private transient long downloadId;
    private transient boolean downloadCompleted;
    private transient int color;
    /**
     * Raw validity strings in yyyy-MM-dd form; the Date fields below cache their parsed values.
     */
    private String validfrom;
    private String validto;
    private int index;
    private Date validFromDate;
    private Date validToDate;
    /**
     * Cached display text built by getDates.
     */
    private String dates;

    /**
     * Empty-string defaults keep the length and startsWith checks from meeting null when the JSON
     * leaves a field out.
     */
    public Document() {
        id = "";
        this.index = -1;
        parentId = "";
        title = "";
        imageTitle = "";
        imageBackgroundColor = "";
        url = "";
    }

    public final String getId() {
        return id;
    }

    public final String getTitle() {
        // Only documents in the two special categories expose their title; all others return an
        // empty string.
        return !this.isInSpecialCategory() ? "" : title;
    }

    public final String getParentId() {
        return parentId;
    }

    public final String getUrl() {
        return url;
    }

    public final Category getCategory() {
        if (category == null) {
            if (TextUtils.isEmpty(categoryName)) {
                categoryName = "-";
            }
            category = (CategoryRepository.INSTANCE.getOrCreateCategory(categoryName));
        }
        return category;
    }

    public final String getCategoryName() {
        return categoryName;
    }

    public final String getImageTitle() {
        // Special categories show their separate image title, and every other document shows its
        // plain title.
        return isInSpecialCategory() ? imageTitle : title;
    }

    public final boolean isAvailable(Context context) {
        File file = this.getFile(context);
        // The file's last-modified time must be more than 500 ms old once a download is flagged
        // complete, or more than 30 s old when it is not.
        boolean downloadRecentlyCompleted = downloadCompleted && file.lastModified() < System.currentTimeMillis() - 500;
        boolean downloadPending = !downloadCompleted && file.lastModified() < System.currentTimeMillis() - 30000;
        // Stores the result back into downloadCompleted, so a false outcome clears an earlier
        // completion flag.
        return (downloadCompleted = file.exists() && (downloadRecentlyCompleted || downloadPending));
    }

    public final void setDownloadCompleted() {
        this.downloadCompleted = true;
    }

    public final String getFilename() {
        return this.getId() + ".pdf";
    }

    public final Uri getLocalUri(Context context) {
        Uri uri =
                StreamProvider.getUriForFile(context.getPackageName() + ".fileprovider", this.getFile(context));
        return uri;
    }

    private final File getFile(Context context) {
        // The PDF lives in the app's external files directory, named after the document id.
        return new File(context.getExternalFilesDir(null), this.getFilename());
    }

    private final String getThumbnailFilename() {
        return this.getFilename() + FILE_EXTENSION_THUMBNAIL;
    }

    public final File getThumbnailFile(Context context) {
        return new File(context.getExternalFilesDir(null), this.getThumbnailFilename());
    }

    public final void renderThumbnail(Context context) {
        // Special-category documents get no thumbnail.
        if (this.isInSpecialCategory()) {
            return;
        }

        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    ParcelFileDescriptor.open(
                            getFile(context), ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(parcelFileDescriptor);
            // Only the first page is rendered.
            PdfRenderer.Page page = renderer.openPage(0);

            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();
            Drawable thumbnailDrawable =
                    ContextCompat.getDrawable(context, R.drawable.pdf);
            // The width comes from the pdf drawable, or 107 px when it cannot be loaded.
            int thumbnailWidth =
                    thumbnailDrawable != null ? thumbnailDrawable.getMinimumWidth() : 107;
            // Scales the height to keep the page's aspect ratio: a 595×842 page at width 107 gives
            // 842 / (595 / 107) ≈ 151.
            int thumbnailHeight =
                    (int) ((((float) pageHeight / ((float) pageWidth / (float) thumbnailWidth))));
            // A height that truncates to 0 falls back to 150.
            thumbnailHeight = thumbnailHeight == 0 ? 150 : thumbnailHeight;

            Bitmap bitmap =
                    Bitmap.createBitmap(
                            thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null, 1);
            // The page is closed before the renderer, which also owns and closes the file
            // descriptor.
            page.close();
            renderer.close();

            String outputPath = this.getThumbnailFile(context).getAbsolutePath();
            saveBitmapToFile(bitmap, outputPath);
        } catch (IOException e) {
            Logger.INSTANCE.logError(e, "Could not load PDF");
        }
    }

    /**
     * Writes the bitmap as a PNG. Failures to write or to close the stream are logged and not
     * thrown.
     */
    private final void saveBitmapToFile(Bitmap bitmap, String imageFilePath) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(imageFilePath);
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            Logger.INSTANCE.logError(e, "Could not save bitmap as file: %s", imageFilePath);
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                Logger.INSTANCE.logError(e, "Could not close file: %s", imageFilePath);
            }
        }
    }

    public final boolean getRead() {
        return read;
    }

    public final void markAsRead() {
        read = true;
    }

    public final int getNumberOfChildren() {
        // Fetches the repository on every call, and throws if it is missing or not a
        // RuleRepository.
        Object service = ServiceLocator.Companion.getInstance().getServices().get(RuleRepository.class);
        RuleRepository ruleRepository = service instanceof RuleRepository ? (RuleRepository) service : null;
        if (ruleRepository == null) {
            throw new IllegalArgumentException(
                    "Service "
                            + RuleRepository.class.getName()
                            + " not registered");
        }
        return ruleRepository.getChildren(this).size();
    }

    public final boolean hasChildren() {
        // Same lookup and failure rule as getNumberOfChildren.
        Object service = ServiceLocator.Companion.getInstance().getServices().get(RuleRepository.class);
        RuleRepository ruleRepository = service instanceof RuleRepository ? (RuleRepository) service : null;
        if (ruleRepository == null) {
            throw new IllegalArgumentException(
                    "Service "
                            + RuleRepository.class.getName()
                            + " not registered");
        }
        return !ruleRepository.getChildren(this).isEmpty();
    }

    /**
     * Builds "from - to" in the device's default date format and caches it. If both strings are
     * missing, the result is null and is not cached.
     */
    public final String getDates() {
        if (dates == null) {
            final DateFormat dateFormat =
                    DateFormat.getDateInstance();
            if (validfrom != null) {
                // An unparseable validfrom has already been replaced by the current time in
                // getValidFromDate, so today's date is shown.
                dates = (getValidFromDate() != null ? dateFormat.format(getValidFromDate()) : null);
            }
            // A validto equal to the far-future value means there is no end date, so nothing is
            // added.
            if (validto != null && !Objects.equals(validto, DATE_IN_THE_FAR_FUTURE)) {
                String validToDateFormatted;
                try {
                    Date v =
                            new SimpleDateFormat(CUSTOM_JSON_DATE_FORMAT, Locale.US)
                                    .parse(validto);
                    // An unparseable validto is shown as its raw string.
                    validToDateFormatted = v != null ? dateFormat.format(v) : validto;
                } catch (ParseException e) {
                    validToDateFormatted = validto;
                }
                // With no start text, only the end text is shown; when start and end format the
                // same, the date appears once.
                if (dates == null || dates.length() == 0) {
                    dates = validToDateFormatted;
                } else if (!Objects.equals(dates, validToDateFormatted)) {
                    dates = dates + " - " + validToDateFormatted;
                }
            }
        }
        return dates;
    }

    public final int getImageBackgroundColor() {
        // A value of 0 means the color has not been computed yet.
        if (this.color == 0) {
            this.color = Document.DEFAULT_IMAGE_BACKGROUND_COLOR;
            if (imageBackgroundColor.length() > 0) {
                // Color.rgb always sets full alpha, so a successful parse is never 0. A malformed
                // value yields 0, which replaces the default and is recomputed on the next call.
                color = Companion.parseColor(imageBackgroundColor);
            }
        }
        return color;
    }

    public final boolean isChild() {
        return parentId.length() > 0;
    }

    private final boolean hasExpired() {
        if (validto != null) {
            Date validToDate = getValidToDate();
            // The parsed date is midnight of that day, so the same-day check keeps a document
            // valid through its last day. A parse failure yields the current time and so never
            // counts as expired.
            return validToDate.before(new Date())
                    && !DateUtils.isSameDay(new Date(), getValidToDate());
        }
        return false;
    }

    public final boolean isVisible() {
        // Uses the raw title field, not getTitle, for the prefix check, so this works in every
        // category.
        return CategoryRepository.INSTANCE.isCategoryEnabled(categoryName)
                && !(this.isChild()
                || this.hasExpired()
                || this.title.startsWith(Document.TITLE_PREFIX_FOR_UNWANTED_DOCUMENTS));
    }

    private final Date getValidFromDate() {
        if (validFromDate == null) {
            final var dateFormatter = new SimpleDateFormat(CUSTOM_JSON_DATE_FORMAT, Locale.US);
            try {
                // A missing validfrom leaves the cache null, and a parse failure stores the
                // current time after logging.
                validFromDate = validfrom != null ? dateFormatter.parse(validfrom) : null;
            } catch (ParseException e) {
                validFromDate = new Date();
                Logger.INSTANCE.log("getValidFromDate: " + validfrom + ": " + e.getMessage());
            }
        }
        return validFromDate;
    }

    private final Date getValidToDate() {
        if (validToDate == null) {
            final var dateFormatter = new SimpleDateFormat(CUSTOM_JSON_DATE_FORMAT, Locale.US);
            try {
                // Same caching and failure rule as getValidFromDate.
                validToDate = validto != null ? dateFormatter.parse(validto) : null;
            } catch (ParseException e) {
                validToDate = new Date();
                Logger.INSTANCE.logError(e, "getValidFromDate: " + validto + ": ");
            }
        }
        return validToDate;
    }

    public final boolean willBeValid() {
        // A document with no start date is never treated as pending.
        return validfrom == null ? false : this.getValidFromDate().after(new Date());
    }

    public final boolean shouldPDFBeDownloaded(Context context) {
        // Children are downloaded even though they are never visible. isAvailable may reset the
        // completion flag as a side effect.
        return (isVisible() || isChild()) && !isAvailable(context);
    }

    // Number after the first space of the trimmed image title, or 0 when there is none.
    private final int getTIBNumber() {
        var lastSpaceIndex = this.imageTitle.trim().indexOf(" ");
        if (lastSpaceIndex != -1) {
            try {
                // "ABC 12" yields 12, while "ABC 1 2" fails to parse "1 2" and yields 0.
                return Integer.parseInt(this.imageTitle.trim().substring(lastSpaceIndex + 1));
            } catch (NumberFormatException e) {
                // not a number, fall back to 0
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(TAG).append(", ").append(this.title);
        // The category is added only if it was already resolved, so toString triggers no
        // repository lookup.
        if (category != null) {
            s.append(" (").append(category.getName()).append(")");
        }
        return s.toString();
    }

    @Override
    public int compareTo(Document other) {
        // Calls getCategory, which resolves and caches the category for both documents.
        var categoryComparison = this.getCategory().compareTo(other.getCategory());
        if (categoryComparison != 0) return categoryComparison;
        if (this.index - other.index != 0) return this.index - other.index;
        // When the other document is special, image-title numbers are compared numerically, so
        // "ABC 3" sorts before "ABC 12" (3 - 12 = -9). Otherwise getTitle is compared, which is
        // empty for two non-special documents and sends the tie on to validfrom.
        var comparison =
                other.isInSpecialCategory()
                        ? getTIBNumber() - other.getTIBNumber()
                        : getTitle().compareTo(other.getTitle());
        if (comparison == 0) {
            // The last tie-breaker is validfrom; yyyy-MM-dd strings sort in date order as plain
            // text, and a missing date sorts first.
            comparison = StringUtils.compare(validfrom, other.validfrom);
        }
        return comparison;
    }

    public final boolean isInSpecialCategory() {
        // Matches case-insensitively and is false for a null name.
        return CATEGORY_USING_IMAGE_TITLE_1.equalsIgnoreCase(this.categoryName)
                || CATEGORY_USING_IMAGE_TITLE_2.equalsIgnoreCase(this.categoryName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || Document.class != obj.getClass()) {
            return false;
        }
        // Identity rests on the id alone, matching hashCode.
        return Objects.equals(this.id, ((Document) obj).id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Carries the read flag and sort index over from an earlier instance of the same document.
     */
    public final void copy(Document oldDocument) {
        this.read = oldDocument.read;
        this.index = oldDocument.index;
    }

    public final long getDownloadId() {
        return downloadId;
    }

    public final void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Parses "r,g,b" decimal components, so "252,122,20" becomes Color.rgb(252, 122, 20). Any
         * other part count, or a non-numeric part, returns 0; non-numeric parts are also logged.
         */
        private final int parseColor(String colorString) {
            // limit -1 keeps trailing empty parts
            String[] parts = colorString.split(",", -1);
            int color = 0;
            if (parts.length == 3) {
                try {
                    color =
                            Color.rgb(
                                    Integer.parseInt(parts[0]),
                                    Integer.parseInt(parts[1]),
                                    Integer.parseInt(parts[2]));
                } catch (NumberFormatException ex) {
                    Logger.INSTANCE.logException(ex);
                }
            }
            return color;
        }
    }
}
