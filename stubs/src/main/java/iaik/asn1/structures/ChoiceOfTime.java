// Stand-in for the IAIK-JCE library's iaik.asn1.structures.ChoiceOfTime (not served by any registry).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import java.util.Date;

import org.bouncycastle.asn1.x509.Time;

/**
 * A time, encoded as UTCTime up to 2049 and as GeneralizedTime after.
 */
public class ChoiceOfTime {

	private final Date date;

	/** The current time. */
	public ChoiceOfTime() {
		date = new Date();
	}

	/**
	 * @return the time as an ASN.1 value
	 */
	public ASN1Object toASN1Object() {
		return new ASN1Object(new Time(date).toASN1Primitive());
	}
}
