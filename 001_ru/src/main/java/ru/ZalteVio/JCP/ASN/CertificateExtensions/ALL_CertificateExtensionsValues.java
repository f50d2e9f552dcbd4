/*
 * Defines the certificate extensions module's object identifiers as integer arc arrays and builds
 * static EXTENSION_CLASS and MATCHING_RULE objects from them. Each EXTENSION_CLASS pairs an
 * Asn1ObjectIdentifier built from one arc array with a new empty instance of that extension's
 * value type. Each MATCHING_RULE is given an assertion type, null as its second argument, and the
 * rule's identifier. The id_mr_* arrays write out the arcs of id_mr in full rather than building
 * on it, so editing id_mr does not change them. Static fields initialize in textual order, so the
 * arc arrays are set before the objects that use them.
 */
package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.EXTENSION_CLASS;
import ru.ZalteVio.JCP.ASN.PKIXOCSP._PKIXOCSPValues;

/**
 * Object identifiers, extension classes and matching rules of the certificate extensions module.
 */

public class ALL_CertificateExtensionsValues {
	
	//2.5
	static public final int [] ds = {2,5};

	//2.5.13
	static public final int [] id_mr = {2,5,13};     

	//1.3.6.1.5.5.7.1.1
	static public final int [] id_pe_authorityInfoAccess = {1,3,6,1,5,5,7,1,1};      

	//1.3.6.1.5.5.7.1.11
	static public final int [] id_pe_subjectInfoAccess = {1,3,6,1,5,5,7,1,11};      

	//2.5.4.52
	static public final int [] id_at_supportedAlgorithms = {2,5,4,52}; 

	//2.5.4.53
	static public final int [] id_at_deltaRevocationList = {2,5,4,53}; 

	//2.5.29.9 
	static public final int [] id_ce_subjectDirectoryAttributes = {2,5,29,9}; 

	//2.5.29.14 
	static public final int [] id_ce_subjectKeyIdentifier = {2,5,29,14}; 

	//2.5.29.15 
	static public final int [] id_ce_keyUsage = {2,5,29,15}; 

	//2.5.29.16 
	static public final int [] id_ce_privateKeyUsagePeriod = {2,5,29,16}; 

	//2.5.29.17 
	static public final int [] id_ce_subjectAltName = {2,5,29,17}; 

	//2.5.29.18
	static public final int [] id_ce_issuerAltName = {2,5,29,18}; 

	//2.5.29.19
	static public final int [] id_ce_basicConstraints = {2,5,29,19}; 

	//2.5.29.20
	static public final int [] id_ce_cRLNumber = {2,5,29,20}; 

	//2.5.29.21
	static public final int [] id_ce_reasonCode = {2,5,29,21}; 

	//2.5.29.23
	static public final int [] id_ce_instructionCode = {2,5,29,23};

	//2.5.29.24
	static public final int [] id_ce_invalidityDate = {2,5,29,24}; 

	//2.5.29.27
	static public final int [] id_ce_deltaCRLIndicator = {2,5,29,27}; 

	//2.5.29.28
	static public final int [] id_ce_issuingDistributionPoint = {2,5,29,28}; 

	//2.5.29.29
	static public final int [] id_ce_certificateIssuer = {2,5,29,29}; 

	//2.5.29.30
	static public final int [] id_ce_nameConstraint = {2,5,29,30}; 

	//2.5.29.31
	static public final int [] id_ce_cRLDistributionPoints = {2,5,29,31}; 

	//2.5.29.32
	static public final int [] id_ce_certificatePolicies = {2,5,29,32}; 

	//2.5.29.33
	static public final int [] id_ce_policyMappings = {2,5,29,33}; 

	//2.5.29.35
	static public final int [] id_ce_authorityKeyIdentifier = {2,5,29,35}; 

	//2.5.29.36
	static public final int [] id_ce_policyConstraints = {2,5,29,36}; 

	//2.5.29.37
	static public final int [] id_ce_extKeyUsage = {2,5,29,37}; 

	//2.5.13.34
	static public final int [] id_mr_certificateExactMatch = {2, 5, 13, 34}; 

	//2.5.13.35
	static public final int [] id_mr_certificateMatch = {2, 5, 13, 35}; 

	//2.5.13.36
	static public final int [] id_mr_certificatePairExactMatch = {2, 5, 13, 36}; 

	//2.5.13.37
	static public final int [] id_mr_certificatePairMatch = {2, 5, 13, 37}; 

	//2.5.13.38
	static public final int [] id_mr_certificateListExactMatch = {2, 5, 13, 38}; 

	//2.5.13.39
	static public final int [] id_mr_certificateListMatch = {2, 5, 13, 39}; 

	//2.5.13.40
	static public final int [] id_mr_algorithmIdentifierMatch = {2, 5, 13, 40}; 

	//2.5.29.46
	static public final int [] id_ce_freshestCRL = {2,5,29,46}; 

	//2.5.29.54
	static public final int [] id_ce_inhibitAnyPolicy = {2,5,29,54}; 

	//extensionAIA EXTENSION-CLASS ::= { AuthorityInfoAccessSyntax IDENTIFIED BY id-pe-authorityInfoAccess }
	static public final EXTENSION_CLASS authorityInfoAccess = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_pe_authorityInfoAccess),
			new AuthorityInfoAccessSyntax()
	);

	//extensionSIA EXTENSION-CLASS ::= { SubjectInfoAccessSyntax IDENTIFIED BY id-pe-subjectInfoAccess }
	static public final EXTENSION_CLASS subjectInfoAccess = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_pe_subjectInfoAccess),
			new SubjectInfoAccessSyntax()
	);

	//extensionAKI EXTENSION-CLASS ::= { AuthorityKeyIdentifier IDENTIFIED BY id-ce-authorityKeyIdentifier}
	static public final EXTENSION_CLASS authorityKeyIdentifier = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_authorityKeyIdentifier),
			new AuthorityKeyIdentifier()
	);

	//extensionSKI EXTENSION-CLASS ::= { SubjectKeyIdentifier IDENTIFIED BY id-ce-subjectKeyIdentifier}
	static public final EXTENSION_CLASS subjectKeyIdentifier = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_subjectKeyIdentifier),
			new SubjectKeyIdentifier()
	);

	//extensionKU EXTENSION-CLASS ::= { KeyUsage IDENTIFIED BY id-ce-keyUsage }
	static public final EXTENSION_CLASS keyUsage = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_keyUsage),
			new KeyUsage()
	);

	//extensionEKU EXTENSION-CLASS ::= { ExtKeyUsageSyntax(1..MAX) IDENTIFIED BY id-ce-extKeyUsage }
	static public final EXTENSION_CLASS extKeyUsage = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_extKeyUsage),
			new _extKeyUsage_ExtnType()
	);

	//extensionPKUP EXTENSION-CLASS ::= { PrivateKeyUsagePeriod IDENTIFIED BY id-ce-privateKeyUsagePeriod }
	static public final EXTENSION_CLASS privateKeyUsagePeriod = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_privateKeyUsagePeriod),
			new PrivateKeyUsagePeriod()
	);

	//extensionCP EXTENSION-CLASS ::= { CertificatePoliciesSyntax IDENTIFIED BY id-ce-certificatePolicies }
	static public final EXTENSION_CLASS certificatePolicies = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_certificatePolicies),
			new CertificatePoliciesSyntax()
	);

	//extensionPM EXTENSION-CLASS ::= { PolicyMappingsSyntax IDENTIFIED BY id-ce-policyMappings }
	static public final EXTENSION_CLASS policyMappings = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_policyMappings),
			new PolicyMappingsSyntax()
	);

	//extensionSAN EXTENSION-CLASS ::= { GeneralNames IDENTIFIED BY id-ce-subjectAltName }
	static public final EXTENSION_CLASS subjectAltName = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_subjectAltName),
			new GeneralNames()
	);

	//extensionIAN EXTENSION-CLASS ::= { GeneralNames IDENTIFIED BY id-ce-issuerAltName }
	static public final EXTENSION_CLASS issuerAltName = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_issuerAltName),
			new GeneralNames()
	);

	//extensionSDA EXTENSION-CLASS ::= { AttributesSyntax IDENTIFIED BY id-ce-subjectDirectoryAttributes }
	static public final EXTENSION_CLASS subjectDirectoryAttributes = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_subjectDirectoryAttributes),
			new AttributesSyntax()
	);

	//extensionBC EXTENSION-CLASS ::= { BasicConstraintsSyntax IDENTIFIED BY id-ce-basicConstraints }
	static public final EXTENSION_CLASS basicConstraints = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_basicConstraints),
			new BasicConstraintsSyntax()
	);

	//extensionNC EXTENSION-CLASS ::= { NameConstraintsSyntax IDENTIFIED BY id-ce-nameConstraint }
	static public final EXTENSION_CLASS nameConstraints = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_nameConstraint),
			new NameConstraintsSyntax()
	);

	//extensionPC EXTENSION-CLASS ::= { PolicyConstraintsSyntax IDENTIFIED BY id-ce-policyConstraints }
	static public final EXTENSION_CLASS policyConstraints = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_policyConstraints),
			new PolicyConstraintsSyntax()
	);

	//extensionCN EXTENSION-CLASS ::= { CRLNumber IDENTIFIED BY id-ce-cRLNumber }
	static public final EXTENSION_CLASS cRLNumber = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_cRLNumber),
			new CRLNumber()
	);

	//extensionRC EXTENSION-CLASS ::= { CRLReason IDENTIFIED BY id-ce-reasonCode }
	static public final EXTENSION_CLASS reasonCode = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_reasonCode),
			new CRLReason()
	);

	//extensionIC EXTENSION-CLASS ::= { HoldInstruction IDENTIFIED BY id-ce-instructionCode }
	static public final EXTENSION_CLASS instructionCode = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_instructionCode),
			new HoldInstruction()
	);

	//extensionID EXTENSION-CLASS ::= { InvalidityDate IDENTIFIED BY id-ce-invalidityDate }
	static public final EXTENSION_CLASS invalidityDate = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_invalidityDate),
			new InvalidityDate()
	);

	//extensionCDP EXTENSION-CLASS ::= { CRLDistPointsSyntax IDENTIFIED BY id-ce-cRLDistributionPoints }
	static public final EXTENSION_CLASS cRLDistributionPoints = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_cRLDistributionPoints),
			new CRLDistPointsSyntax()
	);

	//extensionIDP EXTENSION-CLASS ::= { IssuingDistPointSyntax IDENTIFIED BY id-ce-issuingDistributionPoint }
	static public final EXTENSION_CLASS issuingDistributionPoint = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_issuingDistributionPoint),
			new IssuingDistPointSyntax()
	);

	//extensionCI EXTENSION-CLASS ::= { CertificateIssuer IDENTIFIED BY id-ce-certificateIssuer }
	static public final EXTENSION_CLASS certificateIssuer = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_certificateIssuer),
			new CertificateIssuer()
	);

	//extensionDCI EXTENSION-CLASS ::= { BaseCRLNumber IDENTIFIED BY id-ce-deltaCRLIndicator }
	static public final EXTENSION_CLASS deltaCRLIndicator = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_deltaCRLIndicator),
			new BaseCRLNumber()
	);

	//extensionFCRL EXTENSION-CLASS ::= { FreshestCRL IDENTIFIED BY id-ce-freshestCRL }
	static public final EXTENSION_CLASS freshestCrl = new EXTENSION_CLASS(
			new Asn1ObjectIdentifier(id_ce_freshestCRL),
			new FreshestCRL()
	);

	//certificateExactAssertion MATCHING-RULE ::= { CertificateExactAssertion ID id-mr-certificateExactMatch }
	static public final MATCHING_RULE certificateExactMatch = new MATCHING_RULE(
			new CertificateExactAssertion(),
			null,
			new Asn1ObjectIdentifier(id_mr_certificateExactMatch)
	);
	
	//certificateAssertion MATCHING-RULE ::= { CertificateAssertion ID id-mr-certificateMatch }
	static public final MATCHING_RULE certificateMatch = new MATCHING_RULE(
			new CertificateAssertion(),
			null,
			new Asn1ObjectIdentifier(id_mr_certificateMatch)
	);

	//certificatePairExactAssertion MATCHING-RULE ::= { CertificatePairExactAssertion ID id-mr-certificatePairExactMatch }
	static public final MATCHING_RULE certificatePairExactMatch = new MATCHING_RULE(
			new CertificatePairExactAssertion(),
			null,
			new Asn1ObjectIdentifier(id_mr_certificatePairExactMatch)
	);

	//certificatePairAssertion MATCHING-RULE ::= { CertificatePairAssertion ID id-mr-certificatePairMatch }
	static public final MATCHING_RULE certificatePairMatch = new MATCHING_RULE(
			new CertificatePairAssertion(),
			null,
			new Asn1ObjectIdentifier(id_mr_certificatePairMatch)
	);

	//certificateListExactAssertion MATCHING-RULE ::= { CertificateListExactAssertion ID id-mr-certificateListExactMatch }
	static public final MATCHING_RULE certificateListExactMatch = new MATCHING_RULE(
			new CertificateListExactAssertion(),
			null,
			new Asn1ObjectIdentifier(id_mr_certificateListExactMatch)
	);

	//certificateListAssertion MATCHING-RULE ::= { CertificateListAssertion ID id-mr-certificateListMatch }
	static public final MATCHING_RULE certificateListMatch = new MATCHING_RULE(
			new CertificateListAssertion(),
			null,
			new Asn1ObjectIdentifier(id_mr_certificateListMatch)
	);

	//algorithmIdentifierAssertion MATCHING-RULE ::= { AlgorithmIdentifier ID id-mr-algorithmIdentifierMatch }
	static public final MATCHING_RULE algorithmIdentifierMatch = new MATCHING_RULE(
			new AlgorithmIdentifier(),
			null,
			new Asn1ObjectIdentifier(id_mr_algorithmIdentifierMatch)
	);

	/**
	 * A zero-length array, so any loop or lookup over it sees no policy qualifiers.
	 */
	static public final CERT_POLICY_QUALIFIER[] SupportedPolicyQualifiers = new CERT_POLICY_QUALIFIER[]{
	};

 	/**
 	 * Collects 33 extension classes: the 24 declared above, in a fixed order, and then nine taken
 	 * from _PKIXOCSPValues. The matching rules are not included. This field must stay below the
 	 * fields it lists. Java runs static initializers in textual order, and reading a field before
 	 * it is set gives null rather than a compile error. Two entries, subjectAltName and
 	 * issuerAltName, both carry a GeneralNames value, so only their object identifiers tell them
 	 * apart.
 	 */
 	static public final EXTENSION_CLASS[] ExtensionSet = new EXTENSION_CLASS[]{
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
