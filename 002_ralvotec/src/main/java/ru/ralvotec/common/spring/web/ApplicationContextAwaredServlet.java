package ru.ralvotec.common.spring.web;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet that takes its collaborators from the Spring web application context: its
 * {@code @Autowired} fields are filled in {@link #init(ServletConfig)}, and other beans can be
 * looked up with {@link #getBean(Class)}.
 */
public abstract class ApplicationContextAwaredServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private transient WebApplicationContext applicationContext;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        applicationContext = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
        applicationContext.getAutowireCapableBeanFactory().autowireBean(this);
    }

    protected <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }
}
