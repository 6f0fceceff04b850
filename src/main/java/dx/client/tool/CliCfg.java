/*
 * Holds the client's server addresses and store settings as mutable static fields with built-in
 * defaults. loadConfig overwrites them from the properties file cli.cfg, and it copies the key and
 * trust store entries into SslClientContextFactory's static fields.
 */
package dx.client.tool;

import dx.client.impl.ssl.SslClientContextFactory;

import java.io.FileInputStream;
import java.util.Properties;

public class CliCfg extends Properties {

	private static final long serialVersionUID = 1L;
	
	public static CliCfg instance = new CliCfg();
	
	public static String http = "http://www.service-gateway.example:8080/svc";
	public static String https = "https://www.service-gateway.example:8443/svc";
	
	public static String ws = "ws://www.service-gateway.example:8080";
	public static String wss = "wss://www.service-gateway.example:8443";
	
	public static String tcp = "www.service-gateway.example:7070";
	public static String ssl = "www.service-gateway.example:7443";

	public static boolean trustAll = false;

	/**
	 * Loads the client settings from the file cli.cfg.
	 * @throws Exception
	 */
	public static synchronized void loadConfig() throws Exception {
		// Clearing first stops keys from an earlier load from surviving when the file no longer
		// contains them.
		instance.clear();
		// The path is relative to the working directory; if the file is missing, the exception
		// propagates and every field keeps its previous value.
		try (FileInputStream in = new FileInputStream("cli.cfg")) {
			instance.load(in);
		}
		// Each address falls back to its current value when its key is absent, so the file may
		// override only some of them.
		http = instance.getProperty("http", http);
		https = instance.getProperty("https", https);

		ws = instance.getProperty("ws", ws);
		wss = instance.getProperty("wss", wss);

		tcp = instance.getProperty("tcp", tcp);
		ssl = instance.getProperty("ssl", ssl);
		
		// parseBoolean is true only for "true" in any letter case; an absent key yields null and
		// therefore false.
		trustAll = Boolean.parseBoolean(instance.getProperty("trustAll"));

		// These entries have no fallback: an absent key sets the field to null.
		SslClientContextFactory.key_store_file_path = instance.getProperty("key_store_file_path");
		SslClientContextFactory.CLIENT_KEY_PASSWORD  = instance.getProperty("key_store_file_password");
		
		SslClientContextFactory.trust_store_file_path = instance.getProperty("trust_store_file_path");
		SslClientContextFactory.CLIENT_TRUST_PASSWORD  = instance.getProperty("trust_store_file_password");
	}
}
