package ru.ralvotec.workspace.boot.progress;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.springframework.web.util.HtmlUtils;

/**
 * Страница хода запуска приложения: на любой запрос отдаёт HTML, в который по мере запуска дописываются
 * сообщения из {@link SpringBootProgress#subject()} (инициализированные бины и процент от {@code beansCount}).
 * Когда поток сообщений завершается (сервер прогресса останавливается и освобождает порт), страница
 * перезагружается и попадает уже в запущенное приложение.
 */
class ProgressHandler extends AbstractHandler {

	private static final String BEANS_COUNT_PREFIX = "beansCount=";

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		baseRequest.setHandled(true);
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/html;charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache, no-store");

		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Запуск приложения</title></head><body>");
		out.println("<h3>Приложение запускается...</h3><div id=\"progress\"></div><pre id=\"log\">");
		out.flush();

		int[] counters = new int[2]; // [0] - всего бинов, [1] - инициализировано
		SpringBootProgress.subject().toBlocking().forEach(message -> {
			if (message.startsWith(BEANS_COUNT_PREFIX)) {
				counters[0] = Integer.parseInt(message.substring(BEANS_COUNT_PREFIX.length()));
			} else if (!message.startsWith("_")) {
				counters[1]++;
			}
			if (counters[0] > 0) {
				int percent = Math.min(100, counters[1] * 100 / counters[0]);
				out.println("<script>document.getElementById('progress').textContent='" + percent + "%';</script>");
			}
			out.println(HtmlUtils.htmlEscape(message));
			out.flush();
		});

		out.println("</pre><script>setTimeout(function(){location.reload();},2000);</script></body></html>");
		out.flush();
	}
}
