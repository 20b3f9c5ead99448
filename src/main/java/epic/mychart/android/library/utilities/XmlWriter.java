/*
 * Builds an XML document as text in memory: the constructor points an XmlSerializer at a
 * StringWriter, and toString reads back whatever that writer holds. Tags and elements go either in
 * the default namespace fixed at construction or in a namespace resolved from a
 * CustomAsyncTask.Namespace through XmlUtils. Attachments and images are written as text content
 * in pieces. Image bytes are re-compressed and cut into chunkSize slices; other files are read
 * from a ContentResolver one buffer at a time. Callers start the document first, since that binds
 * the empty prefix to the default namespace, and end it after the last tag.
 */
package epic.mychart.android.library.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Xml;

import epic.mychart.android.library.messages.Attachment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

/**
 * Wrapper around an XmlSerializer that abstracts some of the details of dealing with namespaces.
 */
public class XmlWriter
{
	private final XmlSerializer xmlSerializer;
	/**
	 * Bound to the empty prefix in startDocumentWithEncoding, and used by every default-tag and
	 * default-element method.
	 */
	private final String defaultNamespace;
	/**
	 * toString delegates here, so it returns the written text only while this is the StringWriter
	 * from the constructor or another writer whose toString gives its content.
	 */
	private Writer writer;

	public XmlWriter(CustomAsyncTask.Namespace namespace) throws IllegalArgumentException, IllegalStateException, IOException
	{
		this(resolveNamespace(namespace));
	}

	public XmlWriter(String namespace) throws IllegalArgumentException, IllegalStateException, IOException
	{
		xmlSerializer = Xml.newSerializer();
		// The assignment inside the call keeps the field and the serializer's output the same
		// object.
		xmlSerializer.setOutput(writer = new StringWriter());
		defaultNamespace = namespace;
	}

	/**
	 * Each read fills at most buffer.length bytes, and only the readLength bytes actually read are
	 * copied and written as one text node. A null stream writes nothing. The stream is closed in
	 * the finally block even when a read or write throws.
	 */
	private void writeAttachmentStream(ContentResolver contentResolver, XmlWriter xmlWriter, byte[] buffer, Attachment attachment) throws IOException
	{
		InputStream is = null;
		try
		{
			is = contentResolver.openInputStream(attachment.getSourceUri());
			if (is != null)
			{
				int readLength;
				// NOTE: a value of Minus1 indicates the end of the stream has been reached and does not necessarily correspond to an exception being thrown.
				while ((readLength = is.read(buffer)) != -1)
					xmlWriter.writeText(SessionUtil.copyBytes(buffer, readLength));
			}
		}
		finally
		{
			SessionUtil.closeQuietly(is);
		}

	}
	
	private static String resolveNamespace(CustomAsyncTask.Namespace namespace)
	{
		return XmlUtils.getNamespaceUri(namespace);
	}
	
	public void endDocument() throws IOException, IllegalArgumentException, IllegalStateException
	{
		xmlSerializer.endDocument();
	}
	
	public void endDefaultTag(String name) throws IOException, IllegalArgumentException, IllegalStateException
	{
		endTag(name, defaultNamespace);
	}
	
	public void endTagInNamespace(String name, CustomAsyncTask.Namespace namespace) throws IOException, IllegalArgumentException, IllegalStateException
	{
		endTag(name, resolveNamespace(namespace));
	}
	
	public void endTag(String name, String namespace) throws IOException, IllegalArgumentException, IllegalStateException
	{
		xmlSerializer.endTag(namespace, name);
	}
	
	/**
	 * Pushes any output the serializer still holds to the writer, so call it before toString if
	 * the document has not been ended.
	 */
	public void flush() throws IOException 
	{
		xmlSerializer.flush();
	}
	
	/**
	 * After this call, toString reports the new writer rather than the constructor's StringWriter.
	 */
	public void setOutput(Writer writer) throws IOException, IllegalArgumentException, IllegalStateException
	{
		xmlSerializer.setOutput(writer);
		this.writer = writer;
	}
	
	public void startDocument() throws IOException, IllegalArgumentException, IllegalStateException
	{
		startDocumentWithEncoding("UTF-8", false);
	}
	
	/**
	 * setPrefix must come after startDocument and before the first startTag, so that the root
	 * element declares the default namespace without a prefix. A null standalone leaves the
	 * standalone flag out of the declaration.
	 */
	public void startDocumentWithEncoding(String encoding, Boolean standalone) throws IOException, IllegalArgumentException, IllegalStateException
	{
		xmlSerializer.startDocument(encoding, standalone);
		xmlSerializer.setPrefix("", defaultNamespace);
	}
	
	/**
	 * This and the start/end methods below are aliases that all route to startDefaultTag or
	 * endDefaultTag.
	 */
	public void startTag(String name) throws IOException, IllegalArgumentException, IllegalStateException
	{
		startDefaultTag(name);
	}

	public void endTag(String name) throws IOException, IllegalArgumentException, IllegalStateException
	{
		endDefaultTag(name);
	}

	public void startElement(String name) throws IOException, IllegalArgumentException, IllegalStateException
	{
		startDefaultTag(name);
	}

	public void endElement(String name) throws IOException, IllegalArgumentException, IllegalStateException
	{
		endDefaultTag(name);
	}

	public void writeStartElement(String name) throws IOException, IllegalArgumentException, IllegalStateException
	{
		startDefaultTag(name);
	}

	public void writeEndElement(String name) throws IOException, IllegalArgumentException, IllegalStateException
	{
		endDefaultTag(name);
	}

	public void writeStartDocument() throws IOException, IllegalArgumentException, IllegalStateException
	{
		startDocument();
	}

	public void writeEndDocument() throws IOException, IllegalArgumentException, IllegalStateException
	{
		endDocument();
	}

	public void startDefaultTag(String name) throws IOException, IllegalArgumentException, IllegalStateException
	{
		startTag(name, defaultNamespace);
	}
	
	public void startTagInNamespace(String name, CustomAsyncTask.Namespace namespace) throws IllegalArgumentException, IllegalStateException, IOException
	{
		startTag(name, resolveNamespace(namespace));
	}
	
	public void startTag(String name, String namespace) throws IllegalArgumentException, IllegalStateException, IOException
	{
		xmlSerializer.startTag(namespace, name);
	}
	
	public void writeText(String value) throws IllegalArgumentException, IllegalStateException, IOException
	{
		xmlSerializer.text(value);
	}
	
	/**
	 * Only an IMAGE attachment with a jpeg, jpg or png extension (any case) is decoded and
	 * re-compressed; every other attachment is streamed unchanged. chunkSize sizes the image
	 * slices, while buffer sizes the stream reads.
	 */
	public void writeAttachment(ContentResolver contentResolver, int chunkSize, byte[] buffer, Attachment a) throws IOException
	{
		// write file stream for everything but image
			if (a.getAttachmentType() != Attachment.AttachmentType.IMAGE || (!a.getFileExtension().equalsIgnoreCase("jpeg") && 
					!a.getFileExtension().equalsIgnoreCase("jpg") && !a.getFileExtension().equalsIgnoreCase("png")))
			{
				writeAttachmentStream(contentResolver, this, buffer, a);
			}
			else
			{
				Bitmap bm = null;
        // An OutOfMemoryError while decoding leaves bm null, so a large image falls back to
        // streaming its raw bytes instead of failing.
        try
        {
          bm = BitmapFactory.decodeFile(a.getFilePath());
        }
        catch(OutOfMemoryError oom)
        {
          // Ignore
        }

        // bm will be null if the file isn't a picture anymore.
        // Just in case, let's not crash but gracefully try to stream the file instead.
        if(bm == null)
        {
          writeAttachmentStream(contentResolver, this, buffer, a);
        }
        else
        {
		        ByteArrayOutputStream bos = null;
		        try
		        {
		            bos = new ByteArrayOutputStream();
		            // Compression for jpg images with jpg format choosen as output.
		            if (a.getFileExtension().equalsIgnoreCase("jpeg") || a.getFileExtension().equalsIgnoreCase("jpg"))
		            {
		                // JPEG output is re-encoded at quality 50, so the written bytes usually
		                // differ from the file on disk.
		                bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
		            }
		            else if (a.getFileExtension().equalsIgnoreCase("png"))
		            {
		                // PNG is lossless, so Android ignores the quality of 0 here.
		                bm.compress(Bitmap.CompressFormat.PNG, 0, bos);
		            }
		
		            byte[] imageBytes = bos.toByteArray();
		
		            // Example with 2500 bytes and a chunkSize of 1023: slices start at 0, 1023 and
		            // 2046 with lengths 1023, 1023 and 454, and the loop ends at i = 3069.
		            // chunkSize must be above zero for i to advance.
		            int i = 0;
		            while (i < imageBytes.length)
		            {
		                int subStreamLength = ((imageBytes.length - i) > chunkSize) ? chunkSize : imageBytes.length - i;
		                writeText(SessionUtil.subBytes(imageBytes, subStreamLength, i));
		                i += chunkSize;
		            }
		        }
		        finally 
		        {
		            SessionUtil.closeQuietly(bos);
		        }
          }
      }
	}

	/**
	 * The bitmap is loaded through MediaStore from imageUri. A null bitmap writes nothing. With
	 * reEncode set, the output is always JPEG at quality 50; otherwise the extension picks the
	 * format.
	 */
	public void writeImage(Context context, int chunkSize, byte[] buffer, Uri imageUri, boolean reEncode) throws IOException
	{
		String extension = FileExtensionUtil.getFileExtension(context, imageUri);

		ContentResolver contentResolver = context.getContentResolver();
		Bitmap bm = MediaStore.Images.Media.getBitmap(contentResolver, imageUri);

		if (bm != null)
		{
			ByteArrayOutputStream bos = null;
			try
			{
				bos = new ByteArrayOutputStream();
				// Compression for jpg images with jpg format choosen as output
                if (reEncode)
                {
                    bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                }
                else
                {
                    // Otherwise, pick the output format from the file extension
                    switch(StringUtilities.toLowerCaseSafe(extension))
                    {
                        case "jpeg":
                        case "jpg":
                            bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                            break;
                        case "png":
                            bm.compress(Bitmap.CompressFormat.PNG, 0, bos);
                            break;
                        // Any other extension, including an empty one, is written as PNG.
                        default:
                            bm.compress(Bitmap.CompressFormat.PNG, 0, bos);
                            break;
                    }
                }

				byte[] imageBytes = bos.toByteArray();

				int i = 0;
				while (i < imageBytes.length)
				{
					// Same slicing as in writeAttachment: the last slice holds whatever remains
					// after the full chunkSize slices.
					int subStreamLength = ((imageBytes.length - i) > chunkSize) ? chunkSize : imageBytes.length - i;
					writeText(SessionUtil.subBytes(imageBytes, subStreamLength, i));
					i += chunkSize;
				}
			}
			finally
			{
				SessionUtil.closeQuietly(bos);
			}
		}
	}

	public void writeImageDefaultBuffer(Context context, Uri imageUri, boolean reEncode) throws IOException
	{
		// Uses 1023 as the chunk size for the image slices.
		writeImage(context, 1023, new byte[1023], imageUri, reEncode);
	}
	
	public void writeElement(String name, String value) throws IOException, IllegalArgumentException, IllegalStateException
	{
		writeElementNillable(name, value, false);
	}
	
	public void writeNamespacedElement(String name, String value, CustomAsyncTask.Namespace namespace) throws IOException, IllegalArgumentException, IllegalStateException
	{
		writeNamespacedElementNillable(name, value, namespace, false);
	}
	
	public void writeNamespacedElementNillable(String name, String value, CustomAsyncTask.Namespace namespace, boolean isNillable) throws IOException, IllegalArgumentException, IllegalStateException
	{
		writeElementWithNamespace(name, value, resolveNamespace(namespace), isNillable);
	}
	
	@Override
	public String toString()
	{
		return writer.toString();
	}
	
	/**
	 * A null value gives an element with an xsi:nil="true" attribute when isNillable is set, and
	 * an element with empty text content otherwise. A non-null value is written as text either
	 * way.
	 */
	public void writeElementWithNamespace(String name, String value, String namespace, boolean isNillable) throws IOException, IllegalArgumentException, IllegalStateException
	{
		xmlSerializer.startTag(namespace, name);
		if (isNillable && value == null)
		{
			xmlSerializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
		}
		else
		{
			if (value == null)
			{
				xmlSerializer.text("");
			}
			else
			{
				xmlSerializer.text(value);
			}
		}
		xmlSerializer.endTag(namespace, name);
	}
	
	public void writeElementNillable(String name, String value, boolean isNillable) throws IOException, IllegalArgumentException, IllegalStateException
	{		
		writeElementWithNamespace(name, value, defaultNamespace, isNillable);
	}
}
