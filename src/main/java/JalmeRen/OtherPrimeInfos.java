/*
 * Sequence of OtherPrimeInfo elements under tag 48, the DER SEQUENCE tag. encode writes each
 * element into a buffer, wraps the buffer with the tag and writes it out.
 */
package JalmeRen;

class OtherPrimeInfos extends Asn1SequenceOf {
  

  public OtherPrimeInfos() {
    tag = 48;
  }

  

  @Override
  public void encode(DerOutput derOut) throws CodecException {
    DerOutput encodedOut = new DerOutput();
    for (int index = 0; index < this.elements.size(); index++) {
      Object element = this.elements.get(index);
      // Any element of another type aborts encoding before anything reaches derOut.
      if (! (element instanceof OtherPrimeInfo)) {
        throw new CodecException(222, "Type validation error in OtherPrimeInfos.");
      }

      ((Asn1Encodable)this.elements.get(index)).encode(encodedOut);
    }

    encodedOut.wrapWithTag(this.tag);

    derOut.write(encodedOut.toByteArray());
  }




  @Override
  protected Asn1Object createElement() {
    return new OtherPrimeInfo();
  }

}
