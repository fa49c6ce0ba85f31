/*
 * Declares an empty class with no fields or methods yet.
 */
package br.jus.trt3.instancemanager;

public class ConfigManager {

}
