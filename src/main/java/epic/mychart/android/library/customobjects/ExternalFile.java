package epic.mychart.android.library.customobjects;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import epic.mychart.android.library.utilities.FileExtensionUtil;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the content behind a supplied URI into a file in the app's own storage and
 * exposes that file both as a {@link File} and as a {@link Uri}.
 */
public class ExternalFile implements Parcelable {
    private File file;

    private Uri providerUri;
    private Uri fileUri;

    protected ExternalFile(Parcel in) {
        file = (File) in.readSerializable();
        fileUri = in.readParcelable(Uri.class.getClassLoader());
        providerUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Creator<ExternalFile> CREATOR = new Creator<ExternalFile>() {
        @Override
        public ExternalFile createFromParcel(Parcel in) {
            return new ExternalFile(in);
        }

        @Override
        public ExternalFile[] newArray(int size) {
            return new ExternalFile[size];
        }
    };

    /**
     * Each type maps to its own subdirectory under the app's external files directory.
     */
    public enum FileType {
        PERMANENT {
            @Override
            String getChildPath() {
                return "mychartperm";
            }
        },
        TEMPORARY {
            @Override
            String getChildPath() {
                return "mycharttemp";
            }
        };

        abstract String getChildPath();
    }

    public ExternalFile(Context context, FileType destinationFileType,
                        String extension) {

        // Extension is trimmed and lower-cased, e.g. " JPG" gives ".jpg"; an empty extension gives
        // a name with no dot.
        String extensionPart = StringUtilities.isEmpty(extension) ? "" : "." + StringUtilities.toLowerCaseSafe(extension.trim());

        // The name is the current time in milliseconds, so two files made in the same millisecond
        // share one name.
        File file = new File(getDirectory(context, destinationFileType), System.currentTimeMillis() + extensionPart);

        // If creation fails the file stays null and exists() reports false, which importFromUri
        // checks.
        try {
            file.createNewFile();
            this.file = file;
        } catch (IOException e) {
            this.file = null;
        }
    }

    /**
     * Given  a supplied {@link ExternalFile.FileType}, provide a directory in which to save that file
     */
    public static File getDirectory(Context context, FileType fileType) {
        // Only the last directory is created; failure is ignored and shows up later when the file
        // is created.
        File directory = new File(context.getExternalFilesDir(null), fileType.getChildPath());
        //noinspection ResultOfMethodCallIgnored
        directory.mkdir();
        return directory;
    }

    /**
     * Copies the content referenced by {@code openableUri} into a new file of the given type.
     *
     * @param openableUri    The Uri whose content is copied.
     * @return the new {@link ExternalFile}, or null if the file could not be created or filled.
     */
    public static ExternalFile importFromUri(Context context, FileType fileType, Uri openableUri) {
        String extension = FileExtensionUtil.getFileExtension(context, openableUri);
        ExternalFile externalFile = new ExternalFile(context, fileType, extension);
        if (!externalFile.exists()) {
            return null;
        }

        // Open the supplied Uri through the ContentResolver
        final ContentResolver resolver = context.getContentResolver();
        InputStream inputStream = null;
        AssetFileDescriptor assetFileDescriptor = null;
        FileOutputStream outputStream = null;

        try {
            assetFileDescriptor = resolver.openAssetFileDescriptor(openableUri, "r");
            if (assetFileDescriptor != null) {
                inputStream = assetFileDescriptor.createInputStream();

                outputStream = new FileOutputStream(externalFile.getFile());
                // The extension comparisons throw NullPointerException if no extension was found,
                // since exists() alone does not guard this.
                boolean useBitmap = extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("jpg");
                boolean usePng = extension.equalsIgnoreCase("png");
                boolean writeSuccessful = false;

                // JPEG and PNG are decoded and re-encoded at quality 50, so the saved bytes differ
                // from the source.
                if (useBitmap || usePng) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                    if (bitmap != null) {
                        writeSuccessful = bitmap.compress(useBitmap ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 50, outputStream);
                    }
                }

                // Fall back to copying the raw bytes when the image could not be re-encoded
                if (!writeSuccessful) {
                    // The raw copy starts from a fresh input stream and an emptied output file
                    // when the bitmap path has already read the input or written output.
                    if (useBitmap || usePng) {
                        SessionUtil.closeQuietly(inputStream);
                        inputStream = resolver.openInputStream(openableUri);
                        if (inputStream == null) {
                            throw new IOException();
                        }
                        SessionUtil.closeQuietly(outputStream);
                        outputStream = new FileOutputStream(externalFile.getFile());
                    }
                    byte[] buffer = new byte[8 * 1024];
                    int read = inputStream.read(buffer);
                    while (read > 0) {
                        outputStream.write(buffer, 0, read);
                        read = inputStream.read(buffer);
                    }
                }
            } else {
                // A null descriptor returns null, but the empty file created above is left on
                // disk.
                externalFile = null;
            }
        } catch (IOException e) {
            externalFile = null;
        } finally {
            // Streams are closed in reverse order of opening, and only after the copy has
            // finished.
            SessionUtil.closeQuietly(outputStream);
            SessionUtil.closeQuietly(inputStream);
            SessionUtil.closeQuietly(assetFileDescriptor);
        }

        return externalFile;
    }

    /**
     * Returns a Uri for the saved file: a {@link FileProvider} Uri from Android N on, the plain file Uri before.
     */
    public Uri getUri(Context context) {
        if (file == null) {
            return null;
        }
        // If we are running anything but nougat+, we can use the file uri directly
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return getFileUri();
        } else if (providerUri == null) {
            // The provider Uri is built once and cached; it is also carried through a Parcel.
            providerUri = FileProvider.getUriForFile(context, FileUtil.getFileProviderAuthority(context), file);
        }

        return providerUri;
    }

    Uri getFileUri() {
        if (file == null) {
            return null;
        } else if (fileUri == null) {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: file, then fileUri, then providerUri.
        dest.writeSerializable(file);
        dest.writeParcelable(fileUri, flags);
        dest.writeParcelable(providerUri, flags);
    }
}
