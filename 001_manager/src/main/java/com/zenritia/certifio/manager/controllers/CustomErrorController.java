/*
 * Replaces the default error output with an empty body whose status is whatever was already set on
 * the servlet response, so a 404 stays a 404 with no content.
 */
package com.zenritia.certifio.manager.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CustomErrorController implements ErrorController {

	private static final String PATH = "/error";
	
	@RequestMapping(value = PATH)
	public ResponseEntity<Object> error(final HttpServletRequest request, final HttpServletResponse response) {
		return new ResponseEntity<>(HttpStatus.valueOf(response.getStatus()));
	}

	/**
	 * Returns the same "/error" path that the request mapping above serves.
	 */
	public String getErrorPath() {
		return PATH;
	}
}
