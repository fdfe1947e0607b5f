/*
 * Routes encoded image bytes to a native decoder chosen by the first byte and wraps the returned
 * native handle in a RawImage; the encode methods go the other way, turning a RawImage into
 * encoded bytes.
 */
package emc.captiva.mobile.sdk;

class FileHelper
{
	static RawImage decode(byte[] encodedBytes)
	{
		// Null or empty input is rejected before element 0 is read, and any first byte outside the
		// four handled values also throws.
		if (encodedBytes == null || encodedBytes.length <= 0)
			throw new IllegalArgumentException("encodedBytes");

		// The format is chosen by the first signature byte: TIFF ('I' or 'M'), JPEG (0xFF) or PNG (0x89)
		switch (encodedBytes[0])
		{
		case 73:
		case 77:
			return new RawImage(decodeTif(encodedBytes));

		case (byte) 0xff:
			return new RawImage(decodeJpg(encodedBytes));

		case (byte) 0x89:
			return new RawImage(decodePng(encodedBytes));

		default:
			throw new IllegalArgumentException("encodedBytes");
		}
	}

	private static native long decodeJpg(byte[] data);

	static native byte[] encodeJpg(RawImage source, int quality, int dpi_x, int dpi_y);

	private static native long decodePng(byte[] data);

	static native byte[] encodePng(RawImage source, int compressionLevel, int bitsPerSample);

	private static native long decodeTif(byte[] data);

	static native byte[] encodeTif(RawImage image, int bitsPerSample, int dpi_x, int dpi_y);
}
