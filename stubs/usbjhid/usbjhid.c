/*
 * Stand-in for the usbjhid native library and the USB HID devices it drives: a JNI library for
 * com.alnolix.comm.UsbhidPortImpl that simulates devices as files in the folder named by the
 * environment variable USBJHID_BUS (/tmp/usbjhid when unset). The device of vid V and pid P is
 * plugged in while the file <bus>/vvvv_pppp exists; the file's bytes, from its start when a port
 * attaches, are the device's input, and bytes the port writes are appended to <bus>/vvvv_pppp.out.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define MAX_PORTS 256
#define REPORT_LENGTH 64
#define DBT_DEVICEARRIVAL 0x8000
#define DBT_DEVICEREMOVECOMPLETE 0x8004
#define APP_DATAAVAILABLE 1
#define LOST "com/alnolix/comm/LostConnectException"
#define IO "java/io/IOException"

typedef struct {
	int vid, pid;
	int mode;			/* 0 before nativeOpen or nativeBind, 1 opened, 2 bound by vid */
	int closing, outClosed, notifyData, notifyCD;
	char bus[4096];
	char device[16];	/* the attached device file's name, empty when none */
	long offset;		/* bytes of the device file already taken */
	unsigned char *buf;
	size_t len, cap;
} port_t;

/* Slot 0 stays empty, so a port whose handle was never set reaches no state. */
static port_t *ports[MAX_PORTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int handle_of( JNIEnv *env, jobject self )
{
	jclass cls = (*env)->GetObjectClass( env, self );
	jint h = (*env)->CallIntMethod( env, self, (*env)->GetMethodID( env, cls, "getNativeHandle", "()I" ) );
	(*env)->DeleteLocalRef( env, cls );
	return !(*env)->ExceptionCheck( env ) && h>0 && h<MAX_PORTS ? h : 0;
}

/* Locks the table and returns the port's state, NULL when it has none; the caller unlocks. */
static port_t *lock_port( JNIEnv *env, jobject self )
{
	int h = handle_of( env, self );
	pthread_mutex_lock( &lock );
	return ports[h];
}

static void throw_new( JNIEnv *env, const char *cls, const char *msg )
{
	(*env)->ThrowNew( env, (*env)->FindClass( env, cls ), msg );
}

/* Wakes every thread waiting on obj; returns whether that threw. */
static int notify_all( JNIEnv *env, jobject obj )
{
	int thrown = 0;
	if( obj && (*env)->MonitorEnter( env, obj )==JNI_OK ) {
		jclass cls = (*env)->GetObjectClass( env, obj );
		(*env)->CallVoidMethod( env, obj, (*env)->GetMethodID( env, cls, "notifyAll", "()V" ) );
		thrown = (*env)->ExceptionCheck( env );
		(*env)->MonitorExit( env, obj );
		(*env)->DeleteLocalRef( env, cls );
	}
	return thrown;
}

static int present( port_t *p, const char *name )
{
	char path[4200];
	struct stat st;
	snprintf( path, sizeof path, "%s/%s", p->bus, name );
	return stat( path, &st )==0;
}

/* Attaches the port to its device file when that is plugged in: vvvv_pppp for an opened port,
 * the first vvvv_* found for a bound one. */
static int attach( port_t *p )
{
	char name[16] = "";
	if( p->mode==1 ) {
		snprintf( name, sizeof name, "%04x_%04x", p->vid & 0xffff, p->pid & 0xffff );
		if( !present( p, name ) )
			return 0;
	}
	else if( p->mode==2 ) {
		char prefix[8];
		struct dirent *e;
		DIR *dir = opendir( p->bus );
		snprintf( prefix, sizeof prefix, "%04x_", p->vid & 0xffff );
		while( dir && !name[0] && ( e = readdir( dir ) )!=NULL )
			if( strlen( e->d_name )==9 && strncmp( e->d_name, prefix, 5 )==0 )
				strcpy( name, e->d_name );
		if( dir )
			closedir( dir );
	}
	if( !name[0] )
		return 0;
	strcpy( p->device, name );
	p->offset = 0;
	return 1;
}

/* Moves the bytes that the device file gained into the input buffer; returns how many. */
static long take_input( port_t *p )
{
	char path[4200];
	unsigned char chunk[4096];
	size_t got;
	long n = 0;
	FILE *f;
	snprintf( path, sizeof path, "%s/%s", p->bus, p->device );
	if( ( f = fopen( path, "rb" ) )==NULL )
		return 0;
	if( fseek( f, p->offset, SEEK_SET )==0 )
		while( ( got = fread( chunk, 1, sizeof chunk, f ) )>0 ) {
			if( p->len+got>p->cap ) {
				p->cap = ( p->len+got )*2;
				p->buf = realloc( p->buf, p->cap );
			}
			memcpy( p->buf+p->len, chunk, got );
			p->len += got;
			n += got;
		}
	fclose( f );
	p->offset += n;
	return n;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeConstructor( JNIEnv *env, jobject self, jstring name, jint vid, jint pid )
{
	const char *bus = getenv( "USBJHID_BUS" );
	jclass cls;
	int h = 1;
	pthread_mutex_lock( &lock );
	while( h<MAX_PORTS && ports[h] )
		++h;
	if( h<MAX_PORTS && ( ports[h] = calloc( 1, sizeof( port_t ) ) )!=NULL ) {
		ports[h]->vid = vid;
		ports[h]->pid = pid;
		snprintf( ports[h]->bus, sizeof ports[h]->bus, "%s", bus && *bus ? bus : "/tmp/usbjhid" );
	}
	else
		h = 0;
	pthread_mutex_unlock( &lock );
	if( !h )
		return JNI_FALSE;
	cls = (*env)->GetObjectClass( env, self );
	(*env)->CallVoidMethod( env, self, (*env)->GetMethodID( env, cls, "setNativeHandle", "(I)V" ), h );
	return !(*env)->ExceptionCheck( env );
}

static void open_as( JNIEnv *env, jobject self, int mode )
{
	port_t *p = lock_port( env, self );
	if( p ) {
		p->mode = mode;
		attach( p );
	}
	pthread_mutex_unlock( &lock );
}

JNIEXPORT void JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeOpen( JNIEnv *env, jobject self )
{
	open_as( env, self, 1 );
}

JNIEXPORT void JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeBind( JNIEnv *env, jobject self )
{
	open_as( env, self, 2 );
}

JNIEXPORT void JNICALL Java_com_alnolix_comm_UsbhidPortImpl_pnpInitialize( JNIEnv *env, jobject self )
{
	notify_all( env, self );
}

/* Calls UsbhidDeviceChange; returns whether it threw. */
static int device_change( JNIEnv *env, jobject self, jmethodID change, int wParam )
{
	(*env)->CallVoidMethod( env, self, change, wParam );
	return (*env)->ExceptionCheck( env );
}

/* The PnP loop: about every 50 ms it attaches a device that came, detaches one that went and
 * takes new input, then calls UsbhidDeviceChange for what was asked and wakes readers. */
JNIEXPORT void JNICALL Java_com_alnolix_comm_UsbhidPortImpl_pnpRun( JNIEnv *env, jobject self )
{
	jclass cls = (*env)->GetObjectClass( env, self );
	jmethodID change = (*env)->GetMethodID( env, cls, "UsbhidDeviceChange", "(I)V" );
	jfieldID signal = (*env)->GetFieldID( env, cls, "readSignal", "Ljava/lang/Object;" );
	struct timespec tick = { 0, 50000000 };
	for( ;; ) {
		int gone = 0, came = 0, data = 0, cd, da;
		port_t *p = lock_port( env, self );
		if( !p || p->closing ) {
			pthread_mutex_unlock( &lock );
			return;
		}
		if( p->device[0] && !present( p, p->device ) ) {
			p->device[0] = 0;
			gone = 1;
		}
		else if( !p->device[0] )
			came = attach( p );
		if( p->device[0] )
			data = take_input( p )>0;
		cd = p->notifyCD;
		da = p->notifyData;
		pthread_mutex_unlock( &lock );

		if( ( gone && cd && device_change( env, self, change, DBT_DEVICEREMOVECOMPLETE ) )
			|| ( came && cd && device_change( env, self, change, DBT_DEVICEARRIVAL ) )
			|| ( data && da && device_change( env, self, change, APP_DATAAVAILABLE ) ) )
			return;
		if( gone || came || data ) {
			jobject s = (*env)->GetObjectField( env, self, signal );
			int thrown = notify_all( env, s );
			(*env)->DeleteLocalRef( env, s );
			if( thrown )
				return;
		}
		nanosleep( &tick, NULL );
	}
}

JNIEXPORT void JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeClose( JNIEnv *env, jobject self )
{
	port_t *p = lock_port( env, self );
	if( p ) {
		p->closing = 1;
		p->device[0] = 0;
	}
	pthread_mutex_unlock( &lock );
}

JNIEXPORT void JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeFinalize( JNIEnv *env, jobject self )
{
	int h = handle_of( env, self );
	pthread_mutex_lock( &lock );
	if( h && ports[h] ) {
		free( ports[h]->buf );
		free( ports[h] );
		ports[h] = NULL;
	}
	pthread_mutex_unlock( &lock );
}

/* The bytes buffered; with none left and no device, the link is lost. */
JNIEXPORT jint JNICALL Java_com_alnolix_comm_UsbhidPortImpl_available( JNIEnv *env, jobject self )
{
	port_t *p = lock_port( env, self );
	jint n = p ? (jint) p->len : 0;
	int lost = n==0 && !( p && p->device[0] );
	pthread_mutex_unlock( &lock );
	if( lost )
		throw_new( env, LOST, "USB HID device removed" );
	return n;
}

JNIEXPORT jint JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeRead( JNIEnv *env, jobject self, jbyteArray b, jint off, jint len )
{
	port_t *p = lock_port( env, self );
	jint n = 0;
	if( p ) {
		n = (size_t) len<p->len ? len : (jint) p->len;
		(*env)->SetByteArrayRegion( env, b, off, n, (jbyte *) p->buf );
		memmove( p->buf, p->buf+n, p->len-n );
		p->len -= n;
	}
	pthread_mutex_unlock( &lock );
	return n;
}

JNIEXPORT jint JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeWrite( JNIEnv *env, jobject self, jbyteArray b, jint off, jint len )
{
	char path[4200];
	const char *error = NULL, *cls = IO;
	jbyte *bytes = malloc( len>0 ? len : 1 );
	FILE *f = NULL;
	port_t *p;
	(*env)->GetByteArrayRegion( env, b, off, len, bytes );
	p = lock_port( env, self );
	if( !p || p->outClosed )
		error = "Output stream closed";
	else if( !p->device[0] )
		error = "USB HID device removed", cls = LOST;
	else {
		snprintf( path, sizeof path, "%s/%s.out", p->bus, p->device );
		if( ( f = fopen( path, "ab" ) )==NULL || fwrite( bytes, 1, len, f )!=(size_t) len )
			error = "Write to the device failed";
	}
	pthread_mutex_unlock( &lock );
	if( f )
		fclose( f );
	free( bytes );
	if( error )
		throw_new( env, cls, error );
	return len;
}

JNIEXPORT void JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeCloseInputStream( JNIEnv *env, jobject self )
{
	port_t *p = lock_port( env, self );
	if( p )
		p->len = 0;
	pthread_mutex_unlock( &lock );
}

JNIEXPORT void JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeCloseOutputStream( JNIEnv *env, jobject self )
{
	port_t *p = lock_port( env, self );
	if( p )
		p->outClosed = 1;
	pthread_mutex_unlock( &lock );
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeIsCD( JNIEnv *env, jobject self )
{
	port_t *p = lock_port( env, self );
	jboolean cd = p && p->device[0];
	pthread_mutex_unlock( &lock );
	return cd;
}

/* The report length of the attached device; without one, an IOException. */
static jint buffer_size( JNIEnv *env, jobject self )
{
	if( Java_com_alnolix_comm_UsbhidPortImpl_nativeIsCD( env, self ) )
		return REPORT_LENGTH;
	throw_new( env, IO, "No USB HID device attached" );
	return 0;
}

JNIEXPORT jint JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeGetInputBufferSize( JNIEnv *env, jobject self )
{
	return buffer_size( env, self );
}

JNIEXPORT jint JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeGetOutputBufferSize( JNIEnv *env, jobject self )
{
	return buffer_size( env, self );
}

static void set_notify( JNIEnv *env, jobject self, int cd, jboolean notify )
{
	port_t *p = lock_port( env, self );
	if( p && cd )
		p->notifyCD = notify;
	else if( p )
		p->notifyData = notify;
	pthread_mutex_unlock( &lock );
}

JNIEXPORT void JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeNotifyOnDataAvailable( JNIEnv *env, jobject self, jboolean notify )
{
	set_notify( env, self, 0, notify );
}

JNIEXPORT void JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeNotifyOnCarrierDetect( JNIEnv *env, jobject self, jboolean notify )
{
	set_notify( env, self, 1, notify );
}

JNIEXPORT jstring JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeGetVersion( JNIEnv *env, jobject self )
{
	return (*env)->NewStringUTF( env, "usbjhid stand-in 1.0" );
}

JNIEXPORT jstring JNICALL Java_com_alnolix_comm_UsbhidPortImpl_nativeGetDriverInfo( JNIEnv *env, jobject self )
{
	char info[4300];
	port_t *p = lock_port( env, self );
	if( p && p->device[0] )
		snprintf( info, sizeof info, "usbjhid stand-in, device file %s/%s", p->bus, p->device );
	else
		snprintf( info, sizeof info, "usbjhid stand-in, no device attached" );
	pthread_mutex_unlock( &lock );
	return (*env)->NewStringUTF( env, info );
}
