/*
 * Holds a SET OF PasswordPolicy as an array and converts it to and from BER. decode reads policies
 * until the enclosing length is used up. encode produces DER order by encoding each policy on its
 * own, sorting the encodings and then writing them into the caller's buffer.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_FKC_Container;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1DerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import ru.ZalteVio.JCP.ASN.Gost_ZalteVio_PrivateKey.PasswordPolicy;

public class _SetOfPasswordPolicy extends Asn1Type {
   /**
    * Null after the no-argument constructor; encode reads its length, so it needs a non-null
    * array.
    */
   public PasswordPolicy[] elements;

   public _SetOfPasswordPolicy() {
      this.elements = null;
   }

   public _SetOfPasswordPolicy(int size) {
      this.elements = new PasswordPolicy[size];
   }

   public _SetOfPasswordPolicy(PasswordPolicy[] elements) {
      this.elements = elements;
   }

   public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int length) throws Asn1Exception, IOException {
      if (explicit) {
         length = this.matchTag(buffer, Asn1Tag.SET);
      }

      LinkedList list = new LinkedList();
      Asn1BerDecodeContext context = new Asn1BerDecodeContext(buffer, length);
      int elemLength = 0;

      // Each PasswordPolicy reads its own tag and length, so the zero elemLength passed does not
      // bound it; an empty set yields a zero-length array.
      while(!context.expired()) {
         PasswordPolicy policy = new PasswordPolicy();
         policy.decode(buffer, true, elemLength);
         list.add(policy);
      }

      this.elements = new PasswordPolicy[list.size()];
      list.toArray(this.elements);
   }

   public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
      int length = 0;
      Asn1BerEncodeBuffer elemBuffer = new Asn1DerEncodeBuffer();
      Asn1OctetString[] encodedElements = new Asn1OctetString[this.elements.length];

      int index;
      for(index = this.elements.length - 1; index >= 0; --index) {
         length += this.elements[index].encode(elemBuffer, true);
         // The copy holds exactly one element's bytes, because elemBuffer is reset after each
         // element.
         encodedElements[index] = new Asn1OctetString(elemBuffer.getMsgCopy());
         elemBuffer.reset();
      }

      // DER requires SET OF elements in sorted order of their encodings
      Arrays.sort(encodedElements);

      // Walking the sorted array from the end puts the smallest encoding first in the output,
      // since the buffer fills backward.
      for(index = this.elements.length - 1; index >= 0; --index) {
         encodedElements[index].encode(buffer, false);
      }

      if (explicit) {
         // The SET header covers the summed element lengths gathered in the first loop.
         length += buffer.encodeTagAndLength(Asn1Tag.SET, length);
      }

      return length;
   }
}
