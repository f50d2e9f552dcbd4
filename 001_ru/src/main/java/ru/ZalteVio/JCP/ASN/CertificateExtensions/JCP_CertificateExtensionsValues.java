package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.EXTENSION_CLASS;
import ru.ZalteVio.JCP.ASN.PKIXOCSP._PKIXOCSPValues;

/**
 * Registry of certificate and CRL extension OIDs and X.500 matching rule OIDs, each given as its
 * list of arcs. Every EXTENSION_CLASS binds an OID to an empty instance of the ASN.1 type for that
 * extension's value. Every MATCHING_RULE binds an assertion type to its OID. Static fields are
 * initialized in textual order, so each OID array sits above the objects built from it and
 * ExtensionSet comes last. Moving a declaration above a field it names by simple name is an
 * illegal forward reference and will not compile.
 */
public class JCP_CertificateExtensionsValues
{
    // -----------------------------------------------------------------------
    /* id-ds OBJECT IDENTIFIER ::= {2 5} */
    public static final int[] ds =
        {2, 5};

    // -----------------------------------------------------------------------
    /* id-mr  OBJECT IDENTIFIER  ::= {id-ds 13} */
    public static final int[] id_mr =
        {2, 5, 13};

    /*
     * id-pe OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) dod(6)
     * internet(1) security(5) mechanisms(5) pkix(7) 1 }
     */

    /*
     * id-pe-authorityInfoAccess OBJECT IDENTIFIER ::= { id-pe 1 }
     */
    public static final int[] id_pe_authorityInfoAccess =
        {1, 3, 6, 1, 5, 5, 7, 1, 1};

    /*
     * id-pe-subjectInfoAccess OBJECT IDENTIFIER ::= { id-pe 11 }
     */
    public static final int[] id_pe_subjectInfoAccess =
        {1, 3, 6, 1, 5, 5, 7, 1, 11};
    // -----------------------------------------------------------------------

    /*
     * id-at-supportedAlgorithms OBJECT IDENTIFIER ::=
     * {joint-iso-itu-t(2) ds(5) attributeType(4) supportedAlgorithms(52)}
     */
    public static final int[] id_at_supportedAlgorithms =
        {2, 5, 4, 52};

    /*
     * id-at-deltaRevocationList OBJECT IDENTIFIER ::=
     * {joint-iso-itu-t(2) ds(5) attributeType(4) deltaRevocationList (53) }
     */
    public static final int[] id_at_deltaRevocationList =
        {2, 5, 4, 53};

    /*
     * id-ce-subjectDirectoryAttributes OBJECT IDENTIFIER ::= {id-ce 9 }
     */
    public static final int[] id_ce_subjectDirectoryAttributes =
        {2, 5, 29, 9};

    /*
     * id-ce-subjectKeyIdentifier OBJECT IDENTIFIER ::= {id-ce 14 }
     */
    public static final int[] id_ce_subjectKeyIdentifier =
        {2, 5, 29, 14};

    /*
     * id-ce-keyUsage OBJECT IDENTIFIER ::= {id-ce 15}
     */
    public static final int[] id_ce_keyUsage =
        {2, 5, 29, 15};

    /*
     * id-ce-privateKeyUsagePeriod OBJECT IDENTIFIER ::= {id-ce 16}
     */
    public static final int[] id_ce_privateKeyUsagePeriod =
        {2, 5, 29, 16};

    /*
     * id-ce-subjectAltName OBJECT IDENTIFIER ::= {id-ce 17 }
     */
    public static final int[] id_ce_subjectAltName =
        {2, 5, 29, 17};

    /*
     * id-ce-issuerAltName OBJECT IDENTIFIER ::= { id-ce 18 }
     */
    public static final int[] id_ce_issuerAltName =
        {2, 5, 29, 18};

    /*
     * id-ce-basicConstraints OBJECT IDENTIFIER ::= {id-ce 19 }
     */
    public static final int[] id_ce_basicConstraints =
        {2, 5, 29, 19};

    /*
     * id-ce-cRLNumber OBJECT IDENTIFIER ::= {id-ce 20}
     */
    public static final int[] id_ce_cRLNumber =
        {2, 5, 29, 20};

    /*
     * id-ce-reasonCode OBJECT IDENTIFIER ::= {id-ce 21}
     */
    public static final int[] id_ce_reasonCode =
        {2, 5, 29, 21};

    /*
     * id-ce-instructionCode OBJECT IDENTIFIER ::= {id-ce 23}
     */
    public static final int[] id_ce_instructionCode =
        {2, 5, 29, 23};

    /*
     * id-ce-invalidityDate OBJECT IDENTIFIER ::= {id-ce 24}
     */
    public static final int[] id_ce_invalidityDate =
        {2, 5, 29, 24};

    /*
     * id-ce-deltaCRLIndicator OBJECT IDENTIFIER ::= {id-ce 27}
     */
    public static final int[] id_ce_deltaCRLIndicator =
        {2, 5, 29, 27};

    /*
     * id-ce-issuingDistributionPoint OBJECT IDENTIFIER ::= {id-ce 28}
     */
    public static final int[] id_ce_issuingDistributionPoint =
        {2, 5, 29, 28};

    /*
     * id-ce-certificateIssuer OBJECT IDENTIFIER ::= {id-ce 29} 
     */
    public static final int[] id_ce_certificateIssuer =
        {2, 5, 29, 29};

    /*
     * id-ce-nameConstraint OBJECT IDENTIFIER ::= {id-ce 30}
     */
    public static final int[] id_ce_nameConstraint =
        {2, 5, 29, 30};

    /*
     * id-ce-cRLDistributionPoints OBJECT IDENTIFIER ::= {id-ce 31 }
     */
    public static final int[] id_ce_cRLDistributionPoints =
        {2, 5, 29, 31};

    /*
     * id-ce-certificatePolicies OBJECT IDENTIFIER ::= {id-ce 32 }
     */
    public static final int[] id_ce_certificatePolicies =
        {2, 5, 29, 32};

    /*
     * id-ce-policyMappings OBJECT IDENTIFIER ::= {id-ce 33 }
     */
    public static final int[] id_ce_policyMappings =
        {2, 5, 29, 33};

    /*
     * id-ce-authorityKeyIdentifier OBJECT IDENTIFIER ::= {id-ce 35 }
     */
    public static final int[] id_ce_authorityKeyIdentifier =
        {2, 5, 29, 35};

    /*
     * id-ce-policyConstraints OBJECT IDENTIFIER ::= {id-ce 36}
     */
    public static final int[] id_ce_policyConstraints =
        {2, 5, 29, 36};

    /*
     * id-ce-extKeyUsage OBJECT IDENTIFIER ::= {id-ce 37}
     */
    public static final int[] id_ce_extKeyUsage =
        {2, 5, 29, 37};

    // -----------------------------------------------------------------------

    /*
     * id-mr-certificateExactMatch OBJECT IDENTIFIER ::= {id-mr 34} -- X|Y --
     * BER encoded values match if identical
     */
    public static final int[] id_mr_certificateExactMatch =
        {2, 5, 13, 34};

    /*
     * id-mr-certificateMatch OBJECT IDENTIFIER ::= {id-mr 35} -- X|Y -- attCertValueMatch
     * returns TRUE if the trusted public key in X equals that in Y
     */
    public static final int[] id_mr_certificateMatch =
        {2, 5, 13, 35};
    
    /*
     * id-mr-certificatePairExactMatch OBJECT IDENTIFIER ::= {id-mr 36} -- X|Y --
     * attCertValuesMatch returns one or both components of Y match the
     * corresponding components of X
     */
    public static final int[] id_mr_certificatePairExactMatch =
        {2, 5, 13, 36};
    
    /*
     * id-mr-certificatePairMatch OBJECT IDENTIFIER ::= {id-mr 37} -- X|Y --
     * attCertValuesMatch returns TRUE only if both components of Y match the
     * corresponding components of X
     */
    public static final int[] id_mr_certificatePairMatch =
        {2, 5, 13, 37};
 
    /*
     * id-mr-certificateListExactMatch OBJECT IDENTIFIER ::= {id-mr 38} -- X|Y --
     * attCertValuesMatch returns one or both components of Y match the
     * corresponding components of X
     */
    public static final int[] id_mr_certificateListExactMatch =
        {2, 5, 13, 38};
    
    /*
     * id-mr-certificateListMatch OBJECT IDENTIFIER ::= {id-mr 39} -- X|Y --
     * Attribute values match if certificate, revoked certificate, or CRL IDs match
     */
    public static final int[] id_mr_certificateListMatch =
        {2, 5, 13, 39};

    /*
     * id-mr-algorithmIdentifierMatch OBJECT IDENTIFIER ::= {id-mr 40} -- X|Y --
     * AlgorithmIdentifier assertion values match if both the algorithm OIDs
     * and, if present, the parameters are the same
     */
    public static final int[] id_mr_algorithmIdentifierMatch =
        {2, 5, 13, 40};
    // -----------------------------------------------------------------------
    /* 
     * id-ce-freshestCRL OBJECT IDENTIFIER ::= {id-ce 46 } 
     */
    public static final int[] id_ce_freshestCRL =
        {2, 5, 29, 46};

    // -----------------------------------------------------------------------
    /* 
     * id-ce-inhibitAnyPolicy OBJECT IDENTIFIER ::=  { id-ce 54}
     */
    public static final int[] id_ce_inhibitAnyPolicy =
        {2, 5, 29, 54};
   
    /*
     *  extension setting
     */
    public static final EXTENSION_CLASS authorityInfoAccess = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_pe_authorityInfoAccess),
        new AuthorityInfoAccessSyntax());
    
    /**
     * The two access-info extensions use the PKIX id-pe arc 1.3.6.1.5.5.7.1 rather than the 2.5.29
     * id-ce arc the other extensions use. authorityInfoAccess is arc 1 under id-pe and
     * subjectInfoAccess is arc 11.
     */
    public static final EXTENSION_CLASS subjectInfoAccess = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_pe_subjectInfoAccess),
        new SubjectInfoAccessSyntax());
  
    /**
     * EXTENSION_CLASS takes the OID first and the value type object second. MATCHING_RULE below
     * takes them the other way round, so keep the argument order when adding entries.
     */
    public static final EXTENSION_CLASS authorityKeyIdentifier = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_ce_authorityKeyIdentifier),
        new AuthorityKeyIdentifier());
    public static final EXTENSION_CLASS subjectKeyIdentifier = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_ce_subjectKeyIdentifier),
        new SubjectKeyIdentifier());
    /**
     * keyUsage (id-ce 15) and privateKeyUsagePeriod (id-ce 16) are also the only two OIDs that
     * Lite_CertificateExtensionsValues defines.
     */
    public static final EXTENSION_CLASS keyUsage = new EXTENSION_CLASS(new Asn1ObjectIdentifier(
        id_ce_keyUsage), new KeyUsage());
    /**
     * The extKeyUsage value type is the generated _extKeyUsage_ExtnType, not a class named after
     * the extension.
     */
    public static final EXTENSION_CLASS extKeyUsage = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_ce_extKeyUsage), new _extKeyUsage_ExtnType());
    /**
     * subjectAltName and issuerAltName, below, both use GeneralNames as their value type and
     * differ only by OID. deltaCRLIndicator carries a BaseCRLNumber.
     */
    public static final EXTENSION_CLASS privateKeyUsagePeriod = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_ce_privateKeyUsagePeriod), new PrivateKeyUsagePeriod());
    /*
     * certificatePolicies
     */
    public static final EXTENSION_CLASS certificatePolicies = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_ce_certificatePolicies),
        new CertificatePoliciesSyntax());
    /*
     * policy mapping
     */
    public static final EXTENSION_CLASS policyMappings = new EXTENSION_CLASS(new Asn1ObjectIdentifier(
        id_ce_policyMappings), new PolicyMappingsSyntax());
    /*
     * Subject Alternative Name 
     */
    public static final EXTENSION_CLASS subjectAltName = new EXTENSION_CLASS(new Asn1ObjectIdentifier(
        id_ce_subjectAltName), new GeneralNames());
    /*
     * Issuer Alternative names
     */
    public static final EXTENSION_CLASS issuerAltName = new EXTENSION_CLASS(new Asn1ObjectIdentifier(
        id_ce_issuerAltName), new GeneralNames());
    /* 
     * Subject Directory Attributes 
     */
    public static final EXTENSION_CLASS subjectDirectoryAttributes = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_ce_subjectDirectoryAttributes), new AttributesSyntax());
    /* 
     * Basic constraints 
     */
    public static final EXTENSION_CLASS basicConstraints = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_ce_basicConstraints), new BasicConstraintsSyntax());
    /* NameConstraints */
    public static final EXTENSION_CLASS nameConstraints = new EXTENSION_CLASS(new Asn1ObjectIdentifier(
        id_ce_nameConstraint), new NameConstraintsSyntax());
    /* 
     * Policy Constraints 
     */
    public static final EXTENSION_CLASS policyConstraints = new EXTENSION_CLASS(new Asn1ObjectIdentifier(
        id_ce_policyConstraints), new PolicyConstraintsSyntax());
    /*
     * CRLNumber extensions
     */
    public static final EXTENSION_CLASS cRLNumber = new EXTENSION_CLASS(new Asn1ObjectIdentifier(
        id_ce_cRLNumber), new CRLNumber());
    /*
     * Reason code
     */
    public static final EXTENSION_CLASS reasonCode = new EXTENSION_CLASS(new Asn1ObjectIdentifier(
        id_ce_reasonCode), new CRLReason());
    /*
     * Instruction code
     */
    public static final EXTENSION_CLASS instructionCode = new EXTENSION_CLASS(new Asn1ObjectIdentifier(
        id_ce_instructionCode), new HoldInstruction());
    /*
     * Invalidity date
     */
    public static final EXTENSION_CLASS invalidityDate = new EXTENSION_CLASS(new Asn1ObjectIdentifier(
        id_ce_invalidityDate), new InvalidityDate());
    /* 
     * CRL DistributionPoints
     */
    public static final EXTENSION_CLASS cRLDistributionPoints = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_ce_cRLDistributionPoints), new CRLDistPointsSyntax());
    /* 
     * Issuing Distribution Point
     */
    public static final EXTENSION_CLASS issuingDistributionPoint = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_ce_issuingDistributionPoint), new IssuingDistPointSyntax());
    
    /*
     * Certificate Issuer
     */
    public static final EXTENSION_CLASS certificateIssuer = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_ce_certificateIssuer), new CertificateIssuer());
    
    /* 
     * Delta CRL Indicator
     */
    public static final EXTENSION_CLASS deltaCRLIndicator = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_ce_deltaCRLIndicator), new BaseCRLNumber());
    
    /**
     * freshestCrl (id-ce 46) is the last id-ce entry declared. In ExtensionSet it follows
     * deltaCRLIndicator and comes before the two id-pe access-info entries and the OCSP entries
     * taken from _PKIXOCSPValues.
     */
    public static final EXTENSION_CLASS freshestCrl = new EXTENSION_CLASS(
        new Asn1ObjectIdentifier(id_ce_freshestCRL), new FreshestCRL());
	
    // -----------------------------------------------------------------------
    public static final MATCHING_RULE certificateExactMatch = new MATCHING_RULE(
        new CertificateExactAssertion(), null, new Asn1ObjectIdentifier(id_mr_certificateExactMatch));

    /**
     * Every matching rule here takes the assertion type first, null as the second argument and the
     * OID last. None of the matching rules is listed in ExtensionSet or in any other array of this
     * class.
     */
    public static final MATCHING_RULE certificateMatch = new MATCHING_RULE(new CertificateAssertion(),
        null, new Asn1ObjectIdentifier(id_mr_certificateMatch));

    public static final MATCHING_RULE certificatePairExactMatch = new MATCHING_RULE(
        new CertificatePairExactAssertion(), null, new Asn1ObjectIdentifier(id_mr_certificatePairExactMatch));

    public static final MATCHING_RULE certificatePairMatch = new MATCHING_RULE(new CertificatePairAssertion(),
        null, new Asn1ObjectIdentifier(id_mr_certificatePairMatch)); 
    
    public static final MATCHING_RULE certificateListExactMatch = new MATCHING_RULE(
        new CertificateListExactAssertion(), null, new Asn1ObjectIdentifier(id_mr_certificateListExactMatch)); 
   
    public static final MATCHING_RULE certificateListMatch = new MATCHING_RULE(
        new CertificateListAssertion(), null, new Asn1ObjectIdentifier(id_mr_certificateListMatch));
    
    /**
     * algorithmIdentifierMatch reuses the PKIX1Explicit88 AlgorithmIdentifier as its assertion
     * type rather than a dedicated assertion class.
     */
    public static final MATCHING_RULE algorithmIdentifierMatch = new MATCHING_RULE(
        new AlgorithmIdentifier(), null, new Asn1ObjectIdentifier(id_mr_algorithmIdentifierMatch));
 
    // -----------------------------------------------------------------------

    public static final CERT_POLICY_QUALIFIER[] SupportedPolicyQualifiers = new CERT_POLICY_QUALIFIER[]
    {};
        
    // -----------------------------------------------------------------------
    /*
     * Full extensionSet
     */
    public static final EXTENSION_CLASS[] ExtensionSet = new EXTENSION_CLASS[]
    {
	authorityKeyIdentifier,
	subjectKeyIdentifier,
	keyUsage,
	extKeyUsage,
	privateKeyUsagePeriod,
	certificatePolicies,
	policyMappings,
	subjectAltName,
	issuerAltName,
	subjectDirectoryAttributes,
	basicConstraints,
	nameConstraints,
	policyConstraints,
	cRLNumber,
	reasonCode,
	instructionCode,
	invalidityDate,
	cRLDistributionPoints,
	issuingDistributionPoint,
	certificateIssuer,
	deltaCRLIndicator,
        freshestCrl,
        authorityInfoAccess,
        subjectInfoAccess,
 	//OCSP
	_PKIXOCSPValues.ocspCrl,
		_PKIXOCSPValues.ocspHistoricalRequest,
		_PKIXOCSPValues.ocspResponse,
		_PKIXOCSPValues.ocspArchiveCutoff,
		_PKIXOCSPValues.ocspServiceLocator,
		_PKIXOCSPValues.ocspCRLLocator,
		_PKIXOCSPValues.ocspInstantRevocationIndicator,
		_PKIXOCSPValues.ocspInstantRevocationAnnouncementReference,
		_PKIXOCSPValues.ocspTreatsExpKeyOrExpCertRev
    };
}
