/*
 * Boots the full application on a random port and calls two endpoints over real HTTP through
 * TestRestTemplate.
 */
package com.quanetia.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
public class BioSecurityAppTest {

	@Autowired
	private TestRestTemplate rest;

	@Test
	public void answersHomeAndNotice() {
		assertEquals("你好，Spring Boot", rest.getForObject("/home", String.class));
		// Expects a JSON object with only ret set to ok, the shape of ZKResultMsg.success().
		assertEquals("{\"ret\":\"ok\"}", rest.getForObject("/acceptNotice?text=none", String.class));
	}
}
