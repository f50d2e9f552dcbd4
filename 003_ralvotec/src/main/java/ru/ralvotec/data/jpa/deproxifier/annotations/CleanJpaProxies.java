package ru.ralvotec.data.jpa.deproxifier.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * When Spring-JPA method with this annotation returns entity (or collection of them)
 * replace all @{@link javax.persistence.OneToMany} and @{@link javax.persistence.ManyToOne} proxies
 * with real entities (if they was not loaded yet)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface CleanJpaProxies {
    // With true, loading is applied to the entities reached through replaced proxies as well, not
    // just the returned ones; default false.
    boolean cascadeLoading() default false;
}
