package dx.client.tool;

import dx.client.api.IEndpoint;
import dx.client.api.IEndpointListener;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class EpCLI implements IEndpointListener {

	private IEndpoint cep = null;

	public IEndpoint getCep() { return cep; }
	public void setCep(IEndpoint a_cep) { cep = a_cep; }

	public void sendAndWait(String a_req) throws Exception {
		if(cep!=null){
			if(SID!=null && SID.isEmpty()==false)
				a_req = a_req.replaceFirst("SSIIDD", SID);
			cep.send(a_req);
		}
	}

	public void sendPing() throws Exception {
		if(cep!=null)
			cep.ping();
	}

	public String loadJsonFile(String a_fileDir) throws Exception {
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader br = new BufferedReader(new FileReader(a_fileDir));	
			String s = br.readLine();
			while(s!=null){
				sb.append(s.trim());
				s = br.readLine();
			}
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(SID!=null && SID.isEmpty()==false){
			String tmpStr = sb.toString();
			tmpStr = tmpStr.replaceFirst("SSIIDD", SID);
			return tmpStr;
		}
		
		return sb.toString();
	}

	public static long startTime = 0l;
	public static String SID = "";

	@Override
	public void onOpen(int a_status, String a_info, int a_sessionId) {
	}

	@Override
	public void onReceive(byte[] a_rsp) {
		long endTime = System.currentTimeMillis();
		long usedTime = endTime - startTime;
		
		String str = new String(a_rsp);
		JSONObject jo = (JSONObject) JSONValue.parse(str);		
		if(jo.get("SID")!=null)
			SID = (String) jo.get("SID");
		
		startTime = 0l;
	}

	@Override
	public void onReceive(String a_rsp, int a_sessionId) {
		long endTime = System.currentTimeMillis();
		long usedTime = endTime - startTime;
		
		JSONObject jo = (JSONObject) JSONValue.parse(a_rsp);		
		if(jo.get("SID")!=null)
			SID = (String) jo.get("SID");
		
		startTime = 0l;
	}

	@Override
	public void onPing() {
		startTime = 0l;
	}

	@Override
	public void onClose(int a_status, String a_info, int a_sessionId) {
		System.exit(0);
	}

	@Override
	public void onError(int a_status, String a_info, int a_sessionId) {
		System.exit(0);
	}
}
