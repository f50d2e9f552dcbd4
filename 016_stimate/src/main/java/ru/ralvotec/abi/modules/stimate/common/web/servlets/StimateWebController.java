package ru.ralvotec.abi.modules.stimate.common.web.servlets;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import ru.ralvotec.abi.gateway.resorces.ResourcesGateway;
import ru.ralvotec.common.images.ImageResource;
import ru.ralvotec.common.images.ImagesJoiner;
import ru.ralvotec.common.images.MemoryImageResource;
import ru.ralvotec.common.vfs.FileLock;
import ru.ralvotec.common.vfs.VirtualFileSystem;
import ru.ralvotec.common.vfs.shared.FileSystemEntry;

/**
 * Контроллер веб-интерфейса Stimate, отдающий изображения наборов ресурсов.
 *
 */
@Controller
@RequestMapping("/stimate")
public class StimateWebController {

    private final VirtualFileSystem fs;
    private final ResourcesGateway resourcesGateway;

    /**
     * Конструктор.
     */
    @Autowired
    public StimateWebController(VirtualFileSystem virtualFileSystem, ResourcesGateway resourcesGateway) {
        this.fs = virtualFileSystem;
        this.resourcesGateway = resourcesGateway;
    }

    /**
     * Возвращает растровое изображение.
     * @param configId Идентификатор конфигурации.
     * @param setId Идентификатор набора ресурсов.
     * @param request Запрос HTTP.
     * @param requestHeaders Заголовки запроса.
     * @return Изображение.
     */
    @ResponseBody
    @RequestMapping(value = "/images/{configId}/{setId}")
    public ResponseEntity<byte[]> getImage(@PathVariable String configId, @PathVariable String setId, HttpServletRequest request, @RequestHeader HttpHeaders requestHeaders) {
        // Each id must be a single path segment, with no slash, backslash or bare "..", so the
        // cache path stays under /stimate/images.
        if (!isPathSegment(configId) || !isPathSegment(setId)) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        // Определяем имя файла
        String path = "/stimate/images/" + configId + "/" + setId + ".png";
        // Попытка получить файл из кэша
        FileSystemEntry file = fs.get(path);
        // Накапливаем код ответа по факту
        HttpStatus statusCode = HttpStatus.OK;
        if (file == null) {
            // Если файл отсутствует в кэше, генерируем его
            try (FileLock lock = fs.lockFile(path, 30, TimeUnit.SECONDS)) {
                // DCL
                file = fs.get(path);
                if (file == null) {
                    // Файла все еще нет, сгенерируем его
                    byte[][] images = resourcesGateway.getRawImages(configId, setId);
                    // На основе байтовых потоков с картинками генерируем складной файл
                    byte[] joinedBytes = joinImages(images);
                    // Кэшируем результаты
                    file = fs.write(path, joinedBytes);
                    // Обновляем код ответа, так как имело место создание нового файла
                    statusCode = HttpStatus.CREATED;
                }
            }
        }
        // Вставка заголовков кэширования
        HttpHeaders responseHeaders = new HttpHeaders();
        long lastModified = file.getLastModified();
        responseHeaders.setLastModified(lastModified);
        long ts = System.currentTimeMillis();
        responseHeaders.setDate(ts);
        // Seven days in milliseconds.
        responseHeaders.setExpires(ts + 604800000L); // 7 дней
        responseHeaders.setETag("\"" + path + "_" + lastModified + "\"");
        // Проверка на согласованное кэширование
        if (lastModified / 1000 * 1000 <= requestHeaders.getIfModifiedSince()) {
            // Файл не изменился
            return new ResponseEntity<>(responseHeaders, HttpStatus.NOT_MODIFIED);
        }
        // Установка заголовков ответа по содержимому
        responseHeaders.setContentType(MediaType.IMAGE_PNG);
        // Вывод данных
        return new ResponseEntity<>(fs.readBytes(file), responseHeaders, statusCode);
    }

    /**
     * Объединяет несколько файлов с изображениями в одном.
     *
     * @param images
     *            Массив изображений.
     * @return Объединенный файл с изображением.
     */
    private static boolean isPathSegment(String value) {
        // A null value or a value with a path separator fails here, and getImage answers 404.
        return value != null && !"..".equals(value) && value.indexOf('/') < 0 && value.indexOf('\\') < 0;
    }

    private byte[] joinImages(byte[][] images) {
        // With no images, an empty byte array is cached and served as a PNG of length zero.
        if (images == null || images.length == 0) {
            return new byte[0];
        }
        List<ImageResource> imageResources = new LinkedList<>();
        for (byte[] image : images) {
            imageResources.add(new MemoryImageResource(image));
        }
        MemoryImageResource joinedImage = (MemoryImageResource) ImagesJoiner.join(imageResources);
        return joinedImage.getBytes();
    }
}
