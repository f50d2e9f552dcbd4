/*
 * Abstract base for Spring Data auditing that identifies the current auditor by an Integer.
 */
package ru.ralvotec.abi.data.config;

import org.springframework.data.domain.AuditorAware;

public abstract class AbstractIdentifiedAuditorAware implements AuditorAware<Integer> {

}
