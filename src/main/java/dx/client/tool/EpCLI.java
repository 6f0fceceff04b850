/*
 * A command-line client that opens one endpoint and then, for each line of standard input, sends a
 * ping or the contents of a named JSON file. After each send it blocks until the reply arrives.
 * The sender and the listener callbacks share startTime: sending stamps it, and each callback
 * prints the elapsed time and resets it to zero, which ends the wait. A session id from a reply's
 * SID field is put into later requests.
 */
package dx.client.tool;

import dx.client.api.EndpointFactory;
import dx.client.api.IEndpoint;
import dx.client.api.IEndpointListener;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class EpCLI implements IEndpointListener {

	/**
	 * Started with the protocol number (1-6), it opens that protocol's address in cli.cfg, then
	 * sends the JSON file named on each line of the standard input, or a ping for "ping".
	 */
	public static void main(String[] args) throws Exception {
		CliCfg.loadConfig();
		int protocol = Integer.parseInt(args[0]);
		IEndpoint endpoint = EndpointFactory.INSTANCE.getEndpoint(protocol);
		// The order matches protocol numbers 1 to 6, so protocol 4 picks addresses[3], the https
		// address.
		String[] addresses = {CliCfg.tcp, CliCfg.ssl, CliCfg.http, CliCfg.https, CliCfg.ws, CliCfg.wss};
		EpCLI cli = new EpCLI();
		cli.setCep(endpoint);
		endpoint.registerEndpointListener(cli);
		endpoint.open(addresses[protocol - 1]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line = in.readLine(); line != null; line = in.readLine()){
			line = line.trim();
			if(line.equals("ping"))
				cli.sendPing();
			else if(!line.isEmpty()){
				String req;
				try{
					req = cli.loadJsonFile(line);
				}catch(IOException e){
					continue; // loadJsonFile printed why; nothing is sent for this line
				}
				cli.sendAndWait(req);
			}
		}
		endpoint.close();
	}

	private IEndpoint cep = null;

	public IEndpoint getCep() { return cep; }
	public void setCep(IEndpoint a_cep) { cep = a_cep; }

	public void sendAndWait(String a_req) throws Exception {
		if(cep!=null){
			// Replaces the first SSIIDD placeholder with the session id from an earlier reply;
			// while SID is empty, the request goes out unchanged.
			if(SID!=null && SID.isEmpty()==false)
				a_req = a_req.replaceFirst("SSIIDD", SID);
			// Stamped just before sending, so the time covers the whole round trip; a nonzero
			// value marks a request as outstanding.
			startTime = System.currentTimeMillis();
			cep.send(a_req);
			waitForReply();
		}
	}

	public void sendPing() throws Exception {
		if(cep!=null){
			startTime = System.currentTimeMillis();
			cep.ping();
			waitForReply();
		}
	}

	private static void waitForReply() throws InterruptedException {
		// Polls every millisecond until a callback resets startTime to zero.
		while(startTime!=0l)
			Thread.sleep(1);
	}

	public String loadJsonFile(String a_fileDir) throws Exception {
		StringBuffer sb = new StringBuffer();
		try (BufferedReader br = new BufferedReader(new FileReader(a_fileDir))) {
			String s = br.readLine();
			while(s!=null){
				// Each line is trimmed and joined without a separator, so a multi-line file
				// becomes one compact line.
				sb.append(s.trim());
				s = br.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		if(SID!=null && SID.isEmpty()==false){
			return sb.toString().replaceFirst("SSIIDD", SID);
		}
		
		return sb.toString();
	}

	/**
	 * Volatile because the listener callbacks write it while waitForReply reads it in its polling
	 * loop.
	 */
	public static volatile long startTime = 0l;
	public static String SID = "";

	@Override
	public void onOpen(int a_status, String a_info, int a_port) {
	}

	@Override
	public void onReceive(byte[] a_rsp) {
		long endTime = System.currentTimeMillis();
		long usedTime = endTime - startTime;
		
		String str = new String(a_rsp);
		JSONObject jo = (JSONObject) JSONValue.parse(str);		
		// Keeps the latest SID seen; a reply without one leaves the previous value in place.
		if(jo.get("SID")!=null)
			SID = (String) jo.get("SID");
		System.out.println(str + " (" + usedTime + " ms)");
		// Cleared after printing, so the waiting sender resumes only once the output is written.
		startTime = 0l;
	}

	@Override
	public void onReceive(String a_rsp, int a_port) {
		long endTime = System.currentTimeMillis();
		long usedTime = endTime - startTime;
		
		JSONObject jo = (JSONObject) JSONValue.parse(a_rsp);		
		if(jo.get("SID")!=null)
			SID = (String) jo.get("SID");
		System.out.println(a_rsp + " (" + usedTime + " ms)");
		startTime = 0l;
	}

	@Override
	public void onPing() {
		System.out.println("pong (" + (System.currentTimeMillis() - startTime) + " ms)");
		startTime = 0l;
	}

	@Override
	public void onClose(int a_status, String a_info, int a_port) {
		// Exiting the process also ends a pending waitForReply, which otherwise has nothing to
		// reset startTime.
		System.exit(0);
	}

	@Override
	public void onError(int a_status, String a_info, int a_port) {
		System.exit(0);
	}
}
