/*
 * Querydsl query type for CertificateUserAuthnDetailsEntity, giving typed paths to build queries
 * over its columns. The columns it shares with its parent (data, enabled, id, type, user) are
 * taken from a nested QUserAuthnDetailsEntity built with the same type, metadata and inits, so
 * both objects point at the same path. The certificate-specific columns are created directly on
 * this class. Every constructor passes its arguments on to the three-argument constructor.
 */
package ru.ralvotec.abi.modules.security.certificate.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import ru.ralvotec.abi.modules.security.model.QUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.QUserEntity;

public class QCertificateUserAuthnDetailsEntity extends EntityPathBase<CertificateUserAuthnDetailsEntity> {

  private static final long serialVersionUID = 721335752L;

  /**
   * Default init depth: referenced entity paths such as user are created eagerly, two levels deep.
   */
  private static final PathInits INITS = PathInits.DIRECT2;

  /**
   * Shared default instance whose query variable is named certificateUserAuthnDetailsEntity.
   */
  public static final QCertificateUserAuthnDetailsEntity certificateUserAuthnDetailsEntity = new QCertificateUserAuthnDetailsEntity("certificateUserAuthnDetailsEntity");

  /**
   * Parent-type view over the same path metadata, used to reuse the inherited columns instead of
   * creating them a second time.
   */
  public final QUserAuthnDetailsEntity _super;

  public final StringPath data;

  public final BooleanPath enabled;

  public final NumberPath<Integer> id;

  public final StringPath issuer = createString("issuer");

  public final StringPath issuerShort = createString("issuerShort");

  public final DateTimePath<java.util.Date> notAfter = createDateTime("notAfter", java.util.Date.class);

  public final DateTimePath<java.util.Date> notBefore = createDateTime("notBefore", java.util.Date.class);

  public final StringPath serialNumber = createString("serialNumber");

  public final StringPath stamp = createString("stamp");

  public final StringPath subject = createString("subject");

  public final StringPath subjectShort = createString("subjectShort");

  public final StringPath type;

  public final QUserEntity user;

  public QCertificateUserAuthnDetailsEntity(String variable) {
    this(CertificateUserAuthnDetailsEntity.class, PathMetadataFactory.forVariable(variable), INITS);
  }

  public QCertificateUserAuthnDetailsEntity(Path<? extends CertificateUserAuthnDetailsEntity> path) {
    // PathInits.getFor narrows the default inits to the ones that apply at this path's position.
    this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
  }

  public QCertificateUserAuthnDetailsEntity(PathMetadata metadata) {
    this(metadata, PathInits.getFor(metadata, INITS));
  }

  public QCertificateUserAuthnDetailsEntity(PathMetadata metadata, PathInits inits) {
    this(CertificateUserAuthnDetailsEntity.class, metadata, inits);
  }

  public QCertificateUserAuthnDetailsEntity(Class<? extends CertificateUserAuthnDetailsEntity> type, PathMetadata metadata, PathInits inits) {
    super(type, metadata, inits);
    // Has to run before the assignments below, because each of them reads a field of _super.
    this._super = new QUserAuthnDetailsEntity(type, metadata, inits);
    this.data = _super.data;
    this.enabled = _super.enabled;
    this.id = _super.id;
    this.type = _super.type;
    this.user = _super.user;
  }

}
