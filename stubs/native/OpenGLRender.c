/*
 * libOpenGLRender -- EMPTY STAND-IN for the proprietary renderer that
 * com.pelsavio.virdroid.service.UniaEngine loads (System.loadLibrary("OpenGLRender")) before
 * libvmi_client. The stand-in engine renders nothing, so this library exports no functions; it
 * exists only so that loadLibrary succeeds.
 */
int openglrender_stub_present = 1;
