package ru.ralvotec.abi.modules.stimate.common.web.servlets;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.common.vfs.FileLock;
import ru.ralvotec.common.vfs.VirtualFileSystem;
import ru.ralvotec.common.vfs.shared.FileSystemEntry;

/**
 * Сервлет, обеспечивающий кэширование в виде файлов на диске изображений Stimate, загружаемых с сервера.
 *
 */
public class StimateFileProxyServlet extends HttpServlet {

    private static final long      serialVersionUID         = 1L;

    private static final int       MAX_CONNECTIONS          = 100;

    private static final String    PREFIX                   = "/stimate/images";

    private static final String    STIMATE_REQUEST_ASSETS_PREFIX = "server~";

    /**
     * Сигнатура файла PNG.
     */
    private static final byte[]    PNG_FILE_HEADER          = new byte[] { (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A };

    /**
     * Сигнатура файла GIF87.
     */
    private static final byte[]    GIF87_FILE_HEADER        = new byte[] { 0x47, 0x49, 0x46, 0x38, 0x39, 0x61 };

    /**
     * Сигнатура файла GIF89.
     */
    private static final byte[]    GIF89_FILE_HEADER        = new byte[] { 0x47, 0x49, 0x46, 0x38, 0x37, 0x61 };

    /**
     * Сигнатура файла JPG.
     */
    private static final byte[]    JPG_FILE_HEADER          = new byte[] { (byte) 0xFF, (byte) 0xD8 };

    /**
     * Сигнатура файла BMP.
     */
    private static final byte[]    BMP_FILE_HEADER          = new byte[] { 0x42, 0x4D };

    /**
     * Хоста HTTP-сервера STIMATE по умолчанию.
     */
    private String                 stimateServerDefaultHost;

    /**
     * Виртуальная файловая система кэша файлов по умолчанию.
     */
    private VirtualFileSystem      fs;

    private HttpClient             httpClient               = new HttpClient();

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.GenericServlet#init()
     */
    @Override
    public void init() throws ServletException {
        super.init();
        // Both setters must be called before the container runs init; otherwise the servlet fails
        // to start.
        if (this.stimateServerDefaultHost == null) {
            throw new ServletException("Default Stimate HTTP-server host not defined");
        }
        if (this.fs == null) {
            throw new ServletException("Cache VFS not defined");
        }
        // One pooled manager is shared by all request threads. The per-host and total limits are
        // both 100, so a single server host can use the whole pool.
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams params = connectionManager.getParams();
        params.setDefaultMaxConnectionsPerHost(MAX_CONNECTIONS);
        params.setMaxTotalConnections(MAX_CONNECTIONS);
        // Stale checking is off, so a connection closed by the server shows up as an I/O error on
        // the request that uses it.
        params.setStaleCheckingEnabled(false);
        httpClient = new HttpClient(connectionManager);
        httpClient.getParams().setParameter(HttpMethodParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
    }

    /**
     * @param stimateServerDefaultHost
     *            Хоста HTTP-сервера STIMATE по умолчанию.
     */
    public void setStimateServerDefaultHost(String stimateServerDefaultHost) {
        this.stimateServerDefaultHost = stimateServerDefaultHost;
    }

    /**
     * @param fs
     *            Виртуальная файловая система кэша файлов по умолчанию.
     */
    public void setVirtualFileSystem(VirtualFileSystem fs) {
        this.fs = fs;
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
        // Without a session there is no user context and no per-session server host, so the
        // request is refused with 404.
        StimateSession stimateSession = StimateSessionManager.getWebStimateSession(httpRequest);
        if (stimateSession == null) {
            httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ServletServerHttpRequest request = new ServletServerHttpRequest(httpRequest);
        ServletServerHttpResponse response = new ServletServerHttpResponse(httpResponse);
        // Определяем имя файла
        String path = httpRequest.getPathInfo();
        // Rejects any ".." segment, split on either slash, so the cache path cannot escape PREFIX.
        // A request without a path is refused the same way.
        if (path == null || hasParentSegment(path)) {
            httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String vfsPath = PREFIX + path;
        // Попытка получить файл из кэша
        FileSystemEntry file = fs.get(vfsPath);
        // Накапливаем код ответа по факту
        HttpStatus statusCode = HttpStatus.OK;
        if (file == null) {
            // Если файл отсутствует в кэше, загружаем его с сервера STIMATE
            try (FileLock lock = fs.lockFile(vfsPath, 30, TimeUnit.SECONDS)) {
                // DCL
                file = fs.get(vfsPath);
                // Re-check under the lock: another request may have written the file while this
                // one waited, so the download is skipped.
                if (file == null) {
                    // Файла все еще нет, сгенерируем его
                    byte[] image = loadImage(path, stimateSession);
                    // Only bytes that start with a known image signature are cached. An error page
                    // or empty body from the server yields 404 and nothing is written, so the next
                    // request tries again.
                    if (checkImage(image)) {
                        // Картинка получена с сервера, сохраняем ее в файле в кэше
                        file = fs.write(vfsPath, image);
                    } else {
                        // Изображение не удалось получить
                        httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                }
            }
        }
        // Вставка заголовков кэширования
        HttpHeaders responseHeaders = response.getHeaders();
        // The file is not null here: every branch that leaves it null has already returned.
        long lastModified = file.getLastModified();
        responseHeaders.setLastModified(lastModified);
        long ts = System.currentTimeMillis();
        responseHeaders.setDate(ts);
        // 604800000 ms = 7 × 24 × 3600 × 1000, i.e. seven days.
        responseHeaders.setExpires(ts + 604800000L); // 7 дней
        // The ETag combines the path and the modification time, so rewriting the cached file
        // yields a new tag.
        responseHeaders.setETag("\"" + path + "_" + lastModified + "\"");
        // Проверка на согласованное кэширование
        HttpHeaders requestHeaders = request.getHeaders();
        // Conditional GET: when the request has no If-Modified-Since header, Spring returns -1, so
        // any real timestamp is larger and the full body is sent. Last-Modified goes out in whole
        // seconds, so the cached timestamp is cut to whole seconds before the comparison.
        if (lastModified / 1000 * 1000 <= requestHeaders.getIfModifiedSince()) {
            // Файл не изменился
            response.setStatusCode(HttpStatus.NOT_MODIFIED);
            response.close();
            response.flush();
            return;
        }
        // Установка заголовков ответа по содержимому
        byte[] data = fs.readBytes(file);
        responseHeaders.setContentType(imageMediaType(data));
        // Вывод данных
        response.setStatusCode(statusCode);
        response.getBody().write(data);
        response.close();
        response.flush();
    }

    /**
     * Проверяет, что переданный поток данных соответствует одному из форматов
     * изображений, поддерживаемых сервлетом.
     *
     * @param data
     *            Данные.
     * @return <code>true</code>, если данные - изображение, <code>false</code>
     *         в противном случае.
     */
    private boolean checkImage(byte[] data) {
        return data != null && (startsWith(data, PNG_FILE_HEADER) || startsWith(data, JPG_FILE_HEADER) || startsWith(data, BMP_FILE_HEADER) || startsWith(data, GIF87_FILE_HEADER) || startsWith(data, GIF89_FILE_HEADER));
    }

    private MediaType imageMediaType(byte[] data) {
        if (startsWith(data, JPG_FILE_HEADER)) {
            return MediaType.IMAGE_JPEG;
        }
        if (startsWith(data, GIF87_FILE_HEADER) || startsWith(data, GIF89_FILE_HEADER)) {
            return MediaType.IMAGE_GIF;
        }
        if (startsWith(data, BMP_FILE_HEADER)) {
            return new MediaType("image", "bmp");
        }
        return MediaType.IMAGE_PNG;
    }

    /**
     * Загружает файл с сервера STIMATE.
     *
     * @param path
     *            Путь к файлу.
     * @param stimateSession
     *            Сессия Stimate.
     * @return Данные файла.
     * @throws HttpException Ошибка загрузки файла.
     * @throws IOException Ошибка загрузки файла.
     */
    private byte[] loadImage(String path, StimateSession stimateSession) throws HttpException, IOException {
        // Хост STIMATE генерации изображения
        String host = stimateServerDefaultHost;
        // The session value "StimWebSrv", when present, overrides the default host for this user.
        String stimateServerHost = (String)stimateSession.get("StimWebSrv");
        if (stimateServerHost != null) {
            host = stimateServerHost;
        }
        // Путь STIMATE к изображению
        String stimateAssetPath = "/" + STIMATE_REQUEST_ASSETS_PREFIX;
        if (path.startsWith("/")) {
            stimateAssetPath += path.substring(1);
        } else {
            stimateAssetPath += path;
        }
        // Создаем сообщение HTTP GET и выполняем запрос
        GetMethod getMethod = new GetMethod("http://" + host + stimateAssetPath);
        getMethod.addRequestHeader("smart", "1");
        // The status code is not checked; whatever body comes back is passed to checkImage for
        // filtering.
        httpClient.executeMethod(getMethod);
        return getMethod.getResponseBody();
    }

    /**
     * Проверяет данные на совпадение с сигнатурой.
     *
     * @param data
     *            Данные.
     * @param start
     *            Данные сигнатуры.
     * @return <code>true</code>, если данные начинаются с заданной сигнатуры,
     *         <code>false</code> в противном случае.
     */
    private static boolean hasParentSegment(String path) {
        // Splits on both '/' and '\\', so "a\\..\\b" is caught as well as "a/../b".
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    private boolean startsWith(byte[] data, byte[] start) {
        // Data shorter than the signature never matches.
        if (data.length >= start.length) {
            for (int i = 0; i < start.length; i++) {
                if (data[i] != start[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
