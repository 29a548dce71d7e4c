/*
 * Works on base64 PNG strings with javax.imageio. The background is scaled to the signature's size
 * and the signature is drawn over it with its transparency, so the output always has the
 * signature's size.
 */
package unnamed

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

// Base64 PNGs in and out: the signature drawn over the background, stretched to the signature's size.
fun mergeSignatureWithBackgroundImage(background: String?, signature: String): String {
    // Without a background the signature comes back as it was, not re-encoded.
    if (background == null) return signature
    val decode = { image: String -> ImageIO.read(Base64.getDecoder().decode(image).inputStream()) }
    val sig = decode(signature)
    // ARGB keeps the transparent parts of both images transparent.
    val merged = BufferedImage(sig.width, sig.height, BufferedImage.TYPE_INT_ARGB)
    merged.createGraphics().apply {
        drawImage(decode(background), 0, 0, sig.width, sig.height, null)
        drawImage(sig, 0, 0, null)
        dispose()
    }
    return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(merged, "png", it) }.toByteArray())
}
