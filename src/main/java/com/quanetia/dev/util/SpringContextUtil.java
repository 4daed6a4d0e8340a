/*
 * Exposes Spring's Environment through a static lookup: Spring calls setEnvironment on this
 * component, and the stored static field lets code outside the container read properties.
 */
package com.quanetia.dev.util;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class SpringContextUtil implements EnvironmentAware {

	private static Environment environment;

	@Override
	public void setEnvironment(Environment environment) {
		SpringContextUtil.environment = environment;
	}

	public static String getProperty(String key) {
		// Until Spring has set the environment the field is null, so this call throws
		// NullPointerException.
		return environment.getProperty(key);
	}
}
