/*
 * Lets beans adjust each report view the controller builds before it initialises.
 */
package ru.ralvotec.birt.spring;

import ru.ralvotec.birt.spring.web.AbstractSingleFormatBirtView;

public interface BirtViewConfigurer {
	public void configure(AbstractSingleFormatBirtView birtView);
}
