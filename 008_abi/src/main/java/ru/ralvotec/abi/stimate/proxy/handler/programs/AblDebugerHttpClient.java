/*
 * Fetches a program's source text from the ABL debugger's HTTP endpoint and joins the decoded
 * lines with newlines. One Apache HttpClient is shared by all calls on an instance. stop closes
 * that client, so it belongs after the last request.
 */
package ru.ralvotec.abi.stimate.proxy.handler.programs;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import ru.ralvotec.abi.gateway.protocol.stiml.io.StimateInputStream;

/**
 * HTTP-клиент отладчика ABL для получения текста программы
 */
public class AblDebugerHttpClient {

    private CloseableHttpClient httpclient = HttpClients.createDefault();

    public final void stop() throws IOException {
        httpclient.close();
    }

    public String getProgramText(String host, int port, int progId) throws InterruptedException, ExecutionException, TimeoutException, IOException  {
        HttpGet getProgTextRequest = new HttpGet("http://" + host + ":" + port + "/SaveProgram?ProgID=" + progId);
        String result = httpclient.execute(getProgTextRequest, new ResponseHandler<String>(){
            @Override
            public String handleResponse(
                    final HttpResponse response) throws ClientProtocolException, IOException {
                int status = response.getStatusLine().getStatusCode();
                // Only 2xx responses are parsed. Any other status throws ClientProtocolException,
                // which execute passes on to the caller.
                if (status >= 200 && status < 300) {
                    HttpEntity entity = response.getEntity();
                    // The body holds a line count, then for each line an integer that is read and
                    // discarded, followed by an ANSI string. try-with-resources closes the stream.
                    try (StimateInputStream is = new StimateInputStream(entity.getContent())) {
                        final StringBuilder sb = new StringBuilder();

                        int linesCount = is.readInt();
                        for(int i = 0; i < linesCount; i++) {
                            is.readInt();
                            // A newline is added only once something has been written. Empty lines
                            // at the start are therefore dropped ("", "a" gives "a"), while later
                            // ones survive ("a", "", "b" gives "a\n\nb").
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            String s = is.readAnsiString();
                            if (!Strings.isNullOrEmpty(s)) {
                                sb.append(s);
                            }
                        }

                        return sb.toString();
                    }
                } else {
                    throw new ClientProtocolException("Unexpected response status: " + status);
                }
            }
        });

        return result;
    }
}
