package com.zenritia.consigno.sdk.signature.utils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Java serialization of objects that hold BouncyCastle ASN.1 structures, which are not
 * Serializable: each such structure is written as its DER encoding, and read back as the same
 * structure by a plain ObjectInputStream.
 */
public class ASN1Serializer extends ObjectOutputStream {

    public ASN1Serializer(OutputStream anOutputStream) throws IOException {
        super(anOutputStream);
        // Without this, the stream never calls replaceObject.
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object anObject) throws IOException {
        // ASN.1 objects that are already Serializable pass through unchanged.
        if (anObject instanceof ASN1Encodable && !(anObject instanceof Serializable)) {
            // The runtime class is recorded, so that class, or a superclass, needs a public static
            // getInstance(Object) when the data is read back.
            return new EncodedASN1(anObject.getClass().getName(), ((ASN1Encodable) anObject).toASN1Primitive().getEncoded(ASN1Encoding.DER));
        }
        return anObject;
    }

    /**
     * The serialized form of one ASN.1 structure: its class and DER encoding. On reading, it is
     * replaced by the structure that the class's getInstance builds from the encoding.
     */
    private static final class EncodedASN1 implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String type;

        private final byte[] encoded;

        private EncodedASN1(String aType, byte[] anEncoding) {
            type = aType;
            encoded = anEncoding;
        }

        /**
         * Resolving here lets a plain ObjectInputStream return the structure itself. Any failure
         * surfaces as a StreamCorruptedException with its cause attached.
         */
        private Object readResolve() throws ObjectStreamException {
            try {
                ASN1Primitive primitive = ASN1Primitive.fromByteArray(encoded);
                return Class.forName(type).getMethod("getInstance", Object.class).invoke(null, primitive);
            } catch (Exception e) {
                StreamCorruptedException ex = new StreamCorruptedException("Cannot read back ASN.1 structure " + type);
                ex.initCause(e);
                throw ex;
            }
        }
    }
}
