package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * JSON 工具类
 */
public class JacksonUtil {

	/**
	 * ObjectMapper is thread-safe once configured, so one shared instance serves every call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * True unless the text is a JSON object.
	 */
	public static boolean isNotJsonObject(String json) {
		try {
			JsonNode node = MAPPER.readTree(json);
			// Empty input may give null or a non-object node; either counts as not an object.
			return node == null || !node.isObject();
		} catch (JsonProcessingException e) {
			return true;
		}
	}

	/**
	 * Reads a JSON object; nested arrays come back as List, nested objects as Map.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(String json) {
		try {
			return MAPPER.readValue(json, Map.class);
		} catch (JsonProcessingException e) {
			// Malformed text, or JSON that is not an object, such as an array, surfaces as an
			// unchecked exception.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
