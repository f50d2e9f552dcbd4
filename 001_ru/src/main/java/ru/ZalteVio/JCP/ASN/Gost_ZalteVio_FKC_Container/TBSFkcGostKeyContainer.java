/*
 * Holds the to-be-signed body of a GOST key container as an ASN.1 SEQUENCE and converts it to and
 * from BER. decode reads the members in a fixed order. It requires the PIN/mask vector, the PIN
 * change time, the name, the private key parameters and the container info, and takes the tagged
 * and trailing optional members only when their tag comes next. encode writes the same members
 * last to first, because the encode buffer fills from the end, so the finished bytes come out in
 * the order decode expects. Both paths enforce an 8 to 10 byte length on pinAndMaskIVector and
 * treat a security level of 1 as the default.
 */
package ru.ZalteVio.JCP.ASN.Gost_ZalteVio_FKC_Container;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1IA5String;
import com.objsys.asn1j.runtime.Asn1Integer;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1SeqOrderException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.Asn1UTCTime;
import com.objsys.asn1j.runtime.IntHolder;

import java.io.IOException;

import ru.ZalteVio.JCP.ASN.Gost_ZalteVio_PrivateKey.GostPrivateKeyParameters;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Extensions;

public class TBSFkcGostKeyContainer extends Asn1Type {
   /**
    * Required; both decode and encode reject a length outside 8 to 10 bytes with
    * Asn1ConsVioException.
    */
   public Asn1OctetString pinAndMaskIVector;
   public Asn1UTCTime pinChangeTime;
   /**
    * Optional and implicitly tagged [0], so its own outer tag is replaced and it is decoded and
    * encoded with explicit set to false.
    */
   public AlgorithmIdentifier containerAlgoritmIdentifier;
   public Asn1IA5String containerName;
   public GostPrivateKeyParameters privateKeyParameters;
   public ContainerInfo containerInfo;
   /**
    * Optional, implicitly tagged [2]; the next two members use [3] and [4] in the same way.
    */
   public _SetOfPasswordPolicy passwordPolicy;
   public Extensions extensions;
   public PinIVectorProperties pinProperties;
   /**
    * Defaults to 1. Each constructor that does not take it sets 1, init resets it to 1, and encode
    * leaves it out when it equals 1.
    */
   public Asn1Integer containerSecurityLevel;

   public TBSFkcGostKeyContainer() {
      this.containerSecurityLevel = new Asn1Integer(1L);
   }

   /**
    * Stores the ASN.1 objects as given; containerSecurityLevel must not be null here, since encode
    * calls equals on it.
    */
   public TBSFkcGostKeyContainer(Asn1OctetString pinAndMaskIVector, Asn1UTCTime pinChangeTime, AlgorithmIdentifier containerAlgoritmIdentifier, Asn1IA5String containerName, GostPrivateKeyParameters privateKeyParameters, ContainerInfo containerInfo, _SetOfPasswordPolicy passwordPolicy, Extensions extensions, PinIVectorProperties pinProperties, Asn1Integer containerSecurityLevel) {
      this.pinAndMaskIVector = pinAndMaskIVector;
      this.pinChangeTime = pinChangeTime;
      this.containerAlgoritmIdentifier = containerAlgoritmIdentifier;
      this.containerName = containerName;
      this.privateKeyParameters = privateKeyParameters;
      this.containerInfo = containerInfo;
      this.passwordPolicy = passwordPolicy;
      this.extensions = extensions;
      this.pinProperties = pinProperties;
      this.containerSecurityLevel = containerSecurityLevel;
   }

   /**
    * Leaves containerAlgoritmIdentifier, passwordPolicy, extensions and pinProperties null, so
    * encode omits them.
    */
   public TBSFkcGostKeyContainer(Asn1OctetString pinAndMaskIVector, Asn1UTCTime pinChangeTime, Asn1IA5String containerName, GostPrivateKeyParameters privateKeyParameters, ContainerInfo containerInfo) {
      this.pinAndMaskIVector = pinAndMaskIVector;
      this.pinChangeTime = pinChangeTime;
      this.containerName = containerName;
      this.privateKeyParameters = privateKeyParameters;
      this.containerInfo = containerInfo;
      this.containerSecurityLevel = new Asn1Integer(1L);
   }

   /**
    * Wraps the raw Java values in their ASN.1 types and passes the structured members through
    * unchanged.
    */
   public TBSFkcGostKeyContainer(byte[] pinAndMaskIVector, String pinChangeTime, AlgorithmIdentifier containerAlgoritmIdentifier, String containerName, GostPrivateKeyParameters privateKeyParameters, ContainerInfo containerInfo, _SetOfPasswordPolicy passwordPolicy, Extensions extensions, PinIVectorProperties pinProperties, long containerSecurityLevel) {
      this.pinAndMaskIVector = new Asn1OctetString(pinAndMaskIVector);
      this.pinChangeTime = new Asn1UTCTime(pinChangeTime);
      this.containerAlgoritmIdentifier = containerAlgoritmIdentifier;
      this.containerName = new Asn1IA5String(containerName);
      this.privateKeyParameters = privateKeyParameters;
      this.containerInfo = containerInfo;
      this.passwordPolicy = passwordPolicy;
      this.extensions = extensions;
      this.pinProperties = pinProperties;
      this.containerSecurityLevel = new Asn1Integer(containerSecurityLevel);
   }

   public TBSFkcGostKeyContainer(byte[] pinAndMaskIVector, String pinChangeTime, String containerName, GostPrivateKeyParameters privateKeyParameters, ContainerInfo containerInfo) {
      this.pinAndMaskIVector = new Asn1OctetString(pinAndMaskIVector);
      this.pinChangeTime = new Asn1UTCTime(pinChangeTime);
      this.containerName = new Asn1IA5String(containerName);
      this.privateKeyParameters = privateKeyParameters;
      this.containerInfo = containerInfo;
      this.containerSecurityLevel = new Asn1Integer(1L);
   }

   /**
    * Called at the start of decode so that members absent from the input do not keep values from
    * an earlier decode.
    */
   public void init() {
      this.pinAndMaskIVector = null;
      this.pinChangeTime = null;
      this.containerAlgoritmIdentifier = null;
      this.containerName = null;
      this.privateKeyParameters = null;
      this.containerInfo = null;
      this.passwordPolicy = null;
      this.extensions = null;
      this.pinProperties = null;
      this.containerSecurityLevel = new Asn1Integer(1L);
   }

   public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int length) throws Asn1Exception, IOException {
      if (explicit) {
         // With explicit set, the SEQUENCE tag is read here and its length bounds the context;
         // otherwise the caller's length is used.
         length = this.matchTag(buffer, Asn1Tag.SEQUENCE);
      }

      this.init();
      Asn1BerDecodeContext context = new Asn1BerDecodeContext(buffer, length);
      IntHolder holder = new IntHolder();
      // Class 0, form 0, number 4 is the universal OCTET STRING tag; on a match, holder receives
      // the length read for that element.
      if (!context.matchElemTag((short)0, (short)0, 4, holder, false)) {
         throw new Asn1MissingRequiredException(buffer);
      } else {
         this.pinAndMaskIVector = new Asn1OctetString();
         this.pinAndMaskIVector.decode(buffer, true, holder.value);
         // The size constraint is checked as soon as the value is read, before any later member is
         // parsed; for example, a 12-byte value goes straight to the Asn1ConsVioException at the
         // end.
         if (this.pinAndMaskIVector.getLength() >= 8 && this.pinAndMaskIVector.getLength() <= 10) {
            if (!context.matchElemTag((short)0, (short)0, 23, holder, false)) {
               throw new Asn1MissingRequiredException(buffer);
            } else {
               this.pinChangeTime = new Asn1UTCTime(true);
               this.pinChangeTime.decode(buffer, true, holder.value);
               // Class 128 with form 32 is a context-specific constructed tag; when another tag
               // comes next, [0] counts as absent and the field stays null.
               if (context.matchElemTag((short)128, (short)32, 0, holder, true)) {
                  this.containerAlgoritmIdentifier = new AlgorithmIdentifier();
                  this.containerAlgoritmIdentifier.decode(buffer, false, holder.value);
               }

               if (!context.matchElemTag((short)0, (short)0, 22, holder, false)) {
                  throw new Asn1MissingRequiredException(buffer);
               } else {
                  this.containerName = new Asn1IA5String();
                  this.containerName.decode(buffer, true, holder.value);
                  // Universal constructed tag 16 is SEQUENCE.
                  if (!context.matchElemTag((short)0, (short)32, 16, holder, false)) {
                     throw new Asn1MissingRequiredException(buffer);
                  } else {
                     this.privateKeyParameters = new GostPrivateKeyParameters();
                     this.privateKeyParameters.decode(buffer, true, holder.value);
                     // containerInfo has no tag match of its own. Its decode is called with
                     // explicit true, so it reads its own tag, and content that has already run
                     // out here means the member is missing.
                     if (context.expired()) {
                        throw new Asn1MissingRequiredException(buffer);
                     } else {
                        this.containerInfo = new ContainerInfo();
                        this.containerInfo.decode(buffer, true, holder.value);
                        if (context.matchElemTag((short)128, (short)32, 2, holder, true)) {
                           this.passwordPolicy = new _SetOfPasswordPolicy();
                           this.passwordPolicy.decode(buffer, false, holder.value);
                        }

                        if (context.matchElemTag((short)128, (short)32, 3, holder, true)) {
                           this.extensions = new Extensions();
                           this.extensions.decode(buffer, false, holder.value);
                        }

                        if (context.matchElemTag((short)128, (short)32, 4, holder, true)) {
                           this.pinProperties = new PinIVectorProperties();
                           this.pinProperties.decode(buffer, false, holder.value);
                        }

                        // Universal tag 2 is INTEGER; when it is absent, the value 1 set by init
                        // stands.
                        if (context.matchElemTag((short)0, (short)0, 2, holder, false)) {
                           this.containerSecurityLevel = new Asn1Integer();
                           this.containerSecurityLevel.decode(buffer, true, holder.value);
                        }

                        // Leftover content is accepted only if its tag matches none of this
                        // sequence's member tags. A known tag here means a member arrived out of
                        // order, for example an OCTET STRING after containerInfo.
                        if (!context.expired()) {
                           Asn1Tag tag = buffer.peekTag();
                           if (tag.equals((short)0, (short)0, 4) || tag.equals((short)0, (short)0, 23) || tag.equals((short)128, (short)32, 0) || tag.equals((short)0, (short)0, 22) || tag.equals((short)0, (short)32, 16) || tag.equals((short)128, (short)32, 2) || tag.equals((short)128, (short)32, 3) || tag.equals((short)128, (short)32, 4) || tag.equals((short)0, (short)0, 2)) {
                              throw new Asn1SeqOrderException();
                           }
                        }

                     }
                  }
               }
            }
         } else {
            throw new Asn1ConsVioException("pinAndMaskIVector.getLength()", this.pinAndMaskIVector.getLength());
         }
      }
   }

   /**
    * Members are written last to first because the buffer grows toward the front; the returned
    * length counts every byte added, including the SEQUENCE header when explicit is set.
    */
   public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
      int length = 0;
      // The comparison is with the integer value 1, so a default level is left out, which matches
      // decode falling back to 1.
      if (!this.containerSecurityLevel.equals(1L)) {
         length += this.containerSecurityLevel.encode(buffer, true);
      }

      if (this.pinProperties != null) {
         int elemLength = this.pinProperties.encode(buffer, false);
         // The element is encoded without its own tag, then the [4] tag and the element's length
         // are placed in front of it.
         length = length + elemLength + buffer.encodeTagAndLength((short)128, (short)32, 4, elemLength);
      }

      int elemLength;
      if (this.extensions != null) {
         elemLength = this.extensions.encode(buffer, false);
         length = length + elemLength + buffer.encodeTagAndLength((short)128, (short)32, 3, elemLength);
      }

      if (this.passwordPolicy != null) {
         elemLength = this.passwordPolicy.encode(buffer, false);
         length = length + elemLength + buffer.encodeTagAndLength((short)128, (short)32, 2, elemLength);
      }

      // These three required members are dereferenced directly and must be set before encoding.
      length = length + this.containerInfo.encode(buffer, true) + this.privateKeyParameters.encode(buffer, true) + this.containerName.encode(buffer, true);
      if (this.containerAlgoritmIdentifier != null) {
         elemLength = this.containerAlgoritmIdentifier.encode(buffer, false);
         length = length + elemLength + buffer.encodeTagAndLength((short)128, (short)32, 0, elemLength);
      }

      length += this.pinChangeTime.encode(buffer, true);
      // The length constraint is checked when this first member is reached; a value outside 8 to
      // 10 bytes raises Asn1ConsVioException.
      if (this.pinAndMaskIVector.getLength() >= 8 && this.pinAndMaskIVector.getLength() <= 10) {
         length += this.pinAndMaskIVector.encode(buffer, true);
         if (explicit) {
            // The SEQUENCE header wraps the summed length of all members.
            length += buffer.encodeTagAndLength(Asn1Tag.SEQUENCE, length);
         }

         return length;
      } else {
         throw new Asn1ConsVioException("pinAndMaskIVector.getLength()", this.pinAndMaskIVector.getLength());
      }
   }
}
