/*
 * Enforces entity permissions on Hibernate pre-insert, pre-delete, pre-update and pre-load events,
 * raised through the hibiscus OnEvent annotation. Each event passes the entity's class to a cache
 * that builds the class's security attributes once, from its HasPermissions annotation. Classes
 * without the annotation are skipped. For annotated ones the read permission is asserted on every
 * action, and the modify permission is also asserted for insert, update, delete and ANY, both
 * through ServerSecurity.
 */
package ru.ralvotec.abi.modules.security.hibernate;

import com.carmanconsulting.hibiscus.event.annotation.OnEvent;
import com.carmanconsulting.hibiscus.event.types.EventTypeEnum;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.concurrent.ThreadSafe;

import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreLoadEvent;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.secure.spi.PermissibleAction;
import org.hibernate.secure.spi.PermissionCheckEntityInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;

import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.security.authz.annotations.HasPermissions;
import ru.ralvotec.abi.modules.security.authz.permission.Permissions;

public class SecurityHibernateEventsListener {

  private static final Logger log = LoggerFactory.getLogger(SecurityHibernateEventsListener.class);

  /**
   * An unbounded cache keyed by entity class, so annotation lookup and permission-string building
   * happen once per class.
   */
  private final LoadingCache<Class<?>, EntitySecurityAttributes> attrsCache;

  public SecurityHibernateEventsListener() {
    attrsCache = CacheBuilder.newBuilder().build(CacheLoader.from(this::createAttrs));
  }

  @OnEvent(EventTypeEnum.PRE_INSERT)
  public void preInsert(PreInsertEvent e) {
    checkPermission(e, PermissibleAction.INSERT);
  }

  @OnEvent(EventTypeEnum.PRE_DELETE)
  public void preDelete(PreDeleteEvent e) {
    checkPermission(e, PermissibleAction.DELETE);
  }

  @OnEvent(EventTypeEnum.PRE_UPDATE)
  public void preUpdate(PreUpdateEvent e) {
    checkPermission(e, PermissibleAction.UPDATE);
  }

  @OnEvent(EventTypeEnum.PRE_LOAD)
  public void preLoad(PreLoadEvent e) {
    checkPermission(e, PermissibleAction.READ);
  }

  private void checkPermission(PermissionCheckEntityInformation e, PermissibleAction action) {
    Class<?> entityClass = e.getEntity().getClass();
    // Loads the attributes on first use; an exception from the loader surfaces unchecked.
    EntitySecurityAttributes attrs = attrsCache.getUnchecked(entityClass);

    log.trace("Check permission for action [{}] on entity [{}] with attrs [{}]", action, entityClass, attrs);

    if (!attrs.isRequiresPermissions()) {
      return;
    }

    // Read is asserted before the switch, so a write requires both the read and the modify
    // permission.
    assertReadPermission(attrs);
    switch (action) {
    case INSERT:
    case UPDATE:
    case DELETE:
    case ANY:
      assertmodifyPermission(attrs);
      break;
    // READ lands here and needs only the read check above.
    default: // no special checks needed
      break;
    }

  }

  private void assertmodifyPermission(EntitySecurityAttributes attrs) {
    String modificationPermission = attrs.getModifyPermission();
    // An annotation with an empty modify operation leaves writes checked by the read permission
    // alone.
    if (!Strings.isNullOrEmpty(modificationPermission)) {
      ServerSecurity.get().assertPermissions(modificationPermission);;
    }
  }

  private void assertReadPermission(EntitySecurityAttributes attrs) {
    String readPermission = attrs.getReadPermission();
    if (!Strings.isNullOrEmpty(readPermission)) {
      ServerSecurity.get().assertPermissions(readPermission);
    }
  }

  private EntitySecurityAttributes createAttrs(Class<?> entityClass) {
    return new EntitySecurityAttributes(entityClass);
  }

  @ThreadSafe
  private static final class EntitySecurityAttributes {
    private final HasPermissions requiresPermissions;
    private final String securityObjectClassName;

    private final String readPermission;
    private final String modifyPermission;

    EntitySecurityAttributes(Class<?> entityClass) {
      // Spring's findAnnotation also searches superclasses, interfaces and meta-annotations, so
      // subclasses of an annotated entity are covered too.
      this.requiresPermissions = AnnotationUtils.findAnnotation(entityClass, HasPermissions.class);

      // Without the annotation both permissions stay null and isRequiresPermissions returns false,
      // so checkPermission returns before any assertion.
      if (requiresPermissions == null) {
        securityObjectClassName = entityClass.getName();
        this.readPermission = null;
        this.modifyPermission = null;
      } else {
        // An empty securityClassName falls back to the entity's fully qualified class name as the
        // security object.
        if (Strings.isNullOrEmpty(requiresPermissions.securityClassName())) {
          this.securityObjectClassName = entityClass.getName();
        } else {
          this.securityObjectClassName = requiresPermissions.securityClassName();
        }

        // securityObjectClassName must already be set here, because evaluatePermission reads it.
        this.readPermission = evaluatePermission(requiresPermissions.readOperation());
        this.modifyPermission = evaluatePermission(requiresPermissions.modifyOperation());
      }
    }

    String getReadPermission() {
      return readPermission;
    }

    String getModifyPermission() {
      return modifyPermission;
    }

    boolean isRequiresPermissions() {
      return requiresPermissions != null;
    }

    private String evaluatePermission(String operation) {
      // An empty operation yields null, which the assert methods treat as no check. Otherwise the
      // permission string comes from Permissions.permissionFor with the security object class name
      // and the operation.
      return Strings.isNullOrEmpty(operation) ? null : Permissions.permissionFor(securityObjectClassName, operation);
    }

    @Override
    public String toString() {
      return "EntitySecurityAttributes [securityObjectClassName=" + securityObjectClassName + ", readPermission=" + readPermission + ", modifyPermission="
          + modifyPermission + "]";
    }

  }
}
