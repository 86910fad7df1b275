/*
 * Stand-in for the native reader libraries QUADANO and QUADANOJavaAdaptor and for the readers behind
 * them, which cannot be had here. It is not the real driver: readers are simulated in memory. A
 * reader registers by sending a report line "<reader id> <tag id>" (decimal) over the link that a
 * controller opens, and is answered with the line "ACK <reader id>". The Maven build makes
 * libQUADANOJavaAdaptor.so from this file and an empty libQUADANO.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <errno.h>
#include <fcntl.h>
#include <unistd.h>
#include <poll.h>
#include <termios.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define FN(ret, cls, name) JNIEXPORT ret JNICALL Java_QUADANO_JavaAdaptor_##cls##_##name
#define FIELD(name, sig) (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, sig)
#define GET(type, name, sig) (*e)->Get##type##Field(e, o, FIELD(name, sig))
#define SET(type, name, sig, v) (*e)->Set##type##Field(e, o, FIELD(name, sig), v)

enum { UART, UDPL, TCPL, TCPS };

struct port
{
	jlong num, dst_ip;
	jint src, dst;
	jshort mode, en;
};

struct reader
{
	jlong id, link, from, clock, new_id, ip, mask, gateway;
	time_t clock_at;
	jshort basic[12];
	jbyte mac[8];
	struct port port[16];
	int nport;
	struct sockaddr_in peer;
};

/* One controller's link; link numbers every link it opens, so a reader is answered only there. */
struct ctl
{
	jweak self;
	int mode, baud, fd, lfd, len, running, autoack, workers, dead;
	jlong link, from;
	char addr[256], buf[512];
	struct ctl *next;
};

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct ctl *ctls;
static struct reader rd[256];
static int nrd;
static jlong links;
static jlong power[6];

static const char *basic[12] = {"dev_gain1", "dev_gain2", "dev_airbaud_num", "dev_baud_num", "dev_buzz_flag", "dev_io_input",
	"dev_critical", "dev_filter_time", "dev_send_interval", "dev_tag_type", "dev_crc_en", "dev_reserved"};

static const int rates[6] = {4800, 9600, 19200, 38400, 57600, 115200};
static const speed_t speeds[6] = {B4800, B9600, B19200, B38400, B57600, B115200};


static void call(JNIEnv *e, jobject o, const char *name, const char *sig, ...)
{
	va_list a;
	va_start(a, sig);
	(*e)->CallVoidMethodV(e, o, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, sig), a);
	va_end(a);
}


static int ordinal(JNIEnv *e, jobject en)
{
	return (*e)->CallIntMethod(e, en, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, en), "ordinal", "()I"));
}


static void text(JNIEnv *e, jstring s, char *to)
{
	const char *u = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
	snprintf(to, 256, "%s", u ? u : "");
	if(u)
		(*e)->ReleaseStringUTFChars(e, s, u);
}


/* The controllers' table and the readers' table are used under mu. */
static struct ctl **slot(JNIEnv *e, jobject o)
{
	struct ctl **p = &ctls;
	while(*p && !(*e)->IsSameObject(e, (*p)->self, o))
		p = &(*p)->next;
	return p;
}


static struct reader *reader(jlong id)
{
	for(int i = 0; i < nrd; i++)
		if(rd[i].id == id)
			return &rd[i];
	return NULL;
}


/* A reader's factory defaults: the address it reported from, and a MAC made from its id. */
static void defaults(struct reader *r)
{
	jbyte mac[8] = {2, 0, r->id >> 24, r->id >> 16, r->id >> 8, r->id};
	memset(r->basic, 0, sizeof r->basic);
	memcpy(r->mac, mac, sizeof mac);
	r->new_id = r->id;
	r->ip = r->from;
	r->mask = r->gateway = 0;
	r->nport = 0;
}


static void enrol(struct ctl *c, jlong id, struct sockaddr_in *peer)
{
	struct reader *r = reader(id);
	if(!r && nrd < 256)
	{
		r = memset(&rd[nrd++], 0, sizeof *r);
		r->id = id;
		r->from = c->from;
		r->clock_at = time(NULL);
		defaults(r);
	}
	if(r)
	{
		r->link = c->link;
		r->from = c->from;
		if(peer)
			r->peer = *peer;
	}
}


static void ack(struct ctl *c, jlong id, struct sockaddr_in *peer)
{
	char b[32];
	int n = snprintf(b, sizeof b, "ACK %lld\n", (long long)id);
	if(c->mode == UART)
		n = write(c->fd, b, n);
	else
		sendto(c->fd, b, n, MSG_NOSIGNAL, c->mode == UDPL ? (struct sockaddr *)peer : NULL, c->mode == UDPL ? sizeof *peer : 0);
}


static int apply_baud(struct ctl *c)
{
	struct termios t;
	for(int i = 0; i < 6; i++)
		if(rates[i] == c->baud && c->fd >= 0 && isatty(c->fd) && tcgetattr(c->fd, &t) == 0)
			return cfsetspeed(&t, speeds[i]) || tcsetattr(c->fd, TCSANOW, &t);
	return 0;
}


static void close_link(struct ctl *c)
{
	if(c->fd >= 0)
		close(c->fd);
	if(c->lfd >= 0)
		close(c->lfd);
	c->fd = c->lfd = -1;
}


/* Closes the controller's link and opens the one that mode, addr and port name; 0 on success. */
static int setup(struct ctl *c, int mode, const char *addr, int port)
{
	struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
	int on = 1, s;
	close_link(c);
	c->len = 0;
	c->from = 0;
	c->link = ++links;
	c->mode = mode;
	if(addr)
		snprintf(c->addr, sizeof c->addr, "%s", addr);
	if(mode == UART)
	{
		c->baud = port;
		c->fd = open(c->addr, O_RDWR | O_NOCTTY | O_NONBLOCK);
		return c->fd < 0 || apply_baud(c);
	}
	if(c->addr[0] && inet_pton(AF_INET, c->addr, &a.sin_addr) != 1)
		return 1;
	s = socket(AF_INET, mode == UDPL ? SOCK_DGRAM : SOCK_STREAM, 0);
	if(mode == TCPS)
		setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
	if(mode == TCPL ? connect(s, (struct sockaddr *)&a, sizeof a) : (bind(s, (struct sockaddr *)&a, sizeof a) || (mode == TCPS && listen(s, 4))))
	{
		close(s);
		return 1;
	}
	if(mode == TCPS)
	{
		fcntl(s, F_SETFL, O_NONBLOCK);
		c->lfd = s;
	}
	else
		c->fd = s;
	if(mode == TCPL)
		c->from = ntohl(a.sin_addr.s_addr);
	return 0;
}


static int line(struct ctl *c, char *s, struct sockaddr_in *peer, jlong out[][2], int n)
{
	long long id, tag;
	char rest;
	if(n < 128 && sscanf(s, "%lld %lld %c", &id, &tag, &rest) == 2)
	{
		enrol(c, id, peer);
		if(c->autoack)
			ack(c, id, peer);
		out[n][0] = id;
		out[n++][1] = tag;
	}
	return n;
}


/* Takes what has arrived on the link without waiting, and returns the reports found in it. */
static int pump(struct ctl *c, jlong out[][2])
{
	struct sockaddr_in peer;
	socklen_t len = sizeof peer;
	char *s, *nl;
	int n = 0, k;
	if(c->lfd >= 0 && (k = accept(c->lfd, (struct sockaddr *)&peer, &len)) >= 0)
	{
		if(c->fd >= 0)
			close(c->fd);
		c->fd = k;
		c->len = 0;
		c->link = ++links;
		c->from = ntohl(peer.sin_addr.s_addr);
	}
	if(c->fd < 0)
		return 0;
	if(c->mode == UDPL)
	{
		len = sizeof peer;
		k = recvfrom(c->fd, c->buf, sizeof c->buf - 1, MSG_DONTWAIT, (struct sockaddr *)&peer, &len);
		if(k < 0)
			return 0;
		c->buf[k] = 0;
		c->from = ntohl(peer.sin_addr.s_addr);
		return line(c, c->buf, &peer, out, 0);
	}
	k = c->mode == UART ? read(c->fd, c->buf + c->len, sizeof c->buf - 1 - c->len) : recv(c->fd, c->buf + c->len, sizeof c->buf - 1 - c->len, MSG_DONTWAIT);
	if(k == 0 || (k < 0 && errno != EAGAIN))
	{
		close(c->fd);
		c->fd = -1;
	}
	if(k <= 0)
		return 0;
	c->len += k;
	c->buf[c->len] = 0;
	for(s = c->buf; (nl = strchr(s, '\n')); s = nl + 1)
	{
		*nl = 0;
		n = line(c, s, NULL, out, n);
	}
	c->len -= s - c->buf;
	memmove(c->buf, s, c->len);
	if(c->len == sizeof c->buf - 1)
		c->len = 0;
	return n;
}


FN(jlong, RFReaderMainControler, QUADANOInitial)(JNIEnv *e, jobject o, jobject mode, jstring addr, jint port)
{
	struct ctl *c = calloc(1, sizeof *c);
	char a[256];
	int m = ordinal(e, mode), r;
	text(e, addr, a);
	c->fd = c->lfd = -1;
	pthread_mutex_lock(&mu);
	r = setup(c, m, a, port);
	if(r == 0)
	{
		c->self = (*e)->NewWeakGlobalRef(e, o);
		c->next = ctls;
		ctls = c;
	}
	pthread_mutex_unlock(&mu);
	if(r)
		free(c);
	return r;
}


FN(void, RFReaderMainControler, QUADANODestroy)(JNIEnv *e, jobject o)
{
	pthread_mutex_lock(&mu);
	struct ctl **p = slot(e, o), *c = *p;
	if(c)
	{
		*p = c->next;
		close_link(c);
		c->dead = 1;
		(*e)->DeleteWeakGlobalRef(e, c->self);
		if(c->workers == 0)
			free(c);
	}
	pthread_mutex_unlock(&mu);
}


FN(jlong, RFReaderMainControler, QUADANOSwitchCommMode)(JNIEnv *e, jobject o, jobject mode, jstring addr, jint port)
{
	char a[256];
	int m = ordinal(e, mode), r = 1;
	text(e, addr, a);
	pthread_mutex_lock(&mu);
	struct ctl *c = *slot(e, o);
	if(c)
		r = setup(c, m, a, port);
	pthread_mutex_unlock(&mu);
	return r;
}


/* Runs on the Java worker thread until the service stops; calls back with no lock held. */
FN(void, RFReaderMainControler, QUADANOGetTagInfo)(JNIEnv *e, jobject o, jobject tag)
{
	jclass tc = (*e)->GetObjectClass(e, tag);
	jfieldID dev = (*e)->GetFieldID(e, tc, "dev_id", "J"), tid = (*e)->GetFieldID(e, tc, "tag_id", "J");
	jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), "notifyOnReceive", "(LQUADANO/JavaAdaptor/RFTagInformation;)V");
	jlong out[128][2];
	pthread_mutex_lock(&mu);
	struct ctl *c = *slot(e, o);
	if(c)
		c->workers++;
	while(c && c->running && !c->dead && !(*e)->ExceptionCheck(e))
	{
		struct pollfd p[2] = {{c->fd, POLLIN}, {c->lfd, POLLIN}};
		pthread_mutex_unlock(&mu);
		poll(p, 2, 50);
		pthread_mutex_lock(&mu);
		int n = c->running && !c->dead ? pump(c, out) : 0;
		pthread_mutex_unlock(&mu);
		for(int i = 0; i < n && !(*e)->ExceptionCheck(e); i++)
		{
			(*e)->SetLongField(e, tag, dev, out[i][0]);
			(*e)->SetLongField(e, tag, tid, out[i][1]);
			(*e)->CallVoidMethod(e, o, m, tag);
		}
		pthread_mutex_lock(&mu);
	}
	if(c && --c->workers == 0 && c->dead)
		free(c);
	pthread_mutex_unlock(&mu);
}


FN(jlong, RFReaderMainControler, QUADANOStartService)(JNIEnv *e, jobject o)
{
	pthread_mutex_lock(&mu);
	struct ctl *c = *slot(e, o);
	int r = !c || (c->fd < 0 && c->lfd < 0);
	if(!r)
		c->running = 1;
	pthread_mutex_unlock(&mu);
	return r;
}


FN(jlong, RFReaderMainControler, QUADANOStopService)(JNIEnv *e, jobject o)
{
	pthread_mutex_lock(&mu);
	struct ctl *c = *slot(e, o);
	if(c)
		c->running = 0;
	pthread_mutex_unlock(&mu);
	return !c;
}


FN(jlong, RFReaderMainControler, QUADANOSetSerialPort)(JNIEnv *e, jobject o, jstring com)
{
	char a[256];
	int r = 1;
	text(e, com, a);
	pthread_mutex_lock(&mu);
	struct ctl *c = *slot(e, o);
	if(c)
		r = setup(c, UART, a, c->baud);
	pthread_mutex_unlock(&mu);
	return r;
}


FN(jlong, RFReaderMainControler, QUADANOSetBaudRate)(JNIEnv *e, jobject o, jobject baud)
{
	int i = ordinal(e, baud), r = 1;
	pthread_mutex_lock(&mu);
	struct ctl *c = *slot(e, o);
	if(c)
	{
		c->baud = rates[i];
		r = apply_baud(c);
	}
	pthread_mutex_unlock(&mu);
	return r;
}


FN(jlong, RFReaderMainControler, QUADANOSetServerPort)(JNIEnv *e, jobject o, jint port)
{
	int r = 1;
	pthread_mutex_lock(&mu);
	struct ctl *c = *slot(e, o);
	if(c && c->mode != UART)
		r = setup(c, c->mode, NULL, port);
	pthread_mutex_unlock(&mu);
	return r;
}


FN(void, RFReaderMainControler, QUADANOSetAutoRespond)(JNIEnv *e, jobject o, jboolean flag)
{
	pthread_mutex_lock(&mu);
	struct ctl *c = *slot(e, o);
	if(c)
		c->autoack = flag;
	pthread_mutex_unlock(&mu);
}


FN(jlong, RFReaderMainControler, QUADANORespond)(JNIEnv *e, jobject o, jlong dev_id)
{
	pthread_mutex_lock(&mu);
	struct ctl *c = *slot(e, o);
	struct reader *r = reader(dev_id);
	int ok = c && r && r->link == c->link && c->fd >= 0;
	if(ok)
		ack(c, dev_id, &r->peer);
	pthread_mutex_unlock(&mu);
	return !ok;
}


/* The reader natives answer at once: the callback runs before the request returns. */
#define NO_OPERATION(cls) \
	FN(void, cls, QUADANOBeginOperation)(JNIEnv *e, jobject o) {} \
	FN(void, cls, QUADANOEndOperation)(JNIEnv *e, jobject o) {}

NO_OPERATION(RFReaderBasicParams)
NO_OPERATION(RFReaderNetParams)
NO_OPERATION(RFReaderPortParams)
NO_OPERATION(RFReaderClockParams)
NO_OPERATION(RFReaderBufferManager)
NO_OPERATION(RFReaderResettingManager)


/* Copies a registered reader into v; nonzero for an unknown one. */
static int copy(jlong id, struct reader *v)
{
	pthread_mutex_lock(&mu);
	struct reader *r = reader(id);
	if(r)
		*v = *r;
	pthread_mutex_unlock(&mu);
	return !r;
}


static jlong confirm(JNIEnv *e, jobject o, const char *name, jlong id, int found)
{
	if(found)
		call(e, o, name, "(JJ)V", id, (jlong)1);
	return !found;
}


static struct port *find_port(struct reader *r, jlong num)
{
	for(int i = 0; i < r->nport; i++)
		if(r->port[i].num == num)
			return &r->port[i];
	return NULL;
}


FN(jlong, RFReaderBasicParams, QUADANOGetReaderParams)(JNIEnv *e, jobject o, jlong dev_id)
{
	struct reader v;
	if(copy(dev_id, &v))
		return 1;
	SET(Long, "dev_id", "J", v.id);
	SET(Long, "dev_new_id", "J", v.new_id);
	for(int i = 0; i < 12; i++)
		SET(Short, basic[i], "S", v.basic[i]);
	call(e, o, "notifyOnRead", "()V");
	return 0;
}


FN(jlong, RFReaderBasicParams, QUADANOSetReaderParams)(JNIEnv *e, jobject o)
{
	jlong id = GET(Long, "dev_id", "J"), new_id = GET(Long, "dev_new_id", "J");
	jshort s[12];
	for(int i = 0; i < 12; i++)
		s[i] = GET(Short, basic[i], "S");
	pthread_mutex_lock(&mu);
	struct reader *r = reader(id);
	if(r)
	{
		memcpy(r->basic, s, sizeof s);
		r->id = r->new_id = new_id;
	}
	pthread_mutex_unlock(&mu);
	return confirm(e, o, "notifyOnWrite", id, r != NULL);
}


FN(jlong, RFReaderNetParams, QUADANOGetReaderParams)(JNIEnv *e, jobject o, jlong dev_id)
{
	struct reader v;
	if(copy(dev_id, &v))
		return 1;
	jbyteArray mac = (*e)->NewByteArray(e, 8);
	(*e)->SetByteArrayRegion(e, mac, 0, 8, v.mac);
	SET(Object, "dev_mac", "[B", mac);
	SET(Long, "dev_id", "J", v.id);
	SET(Long, "dev_ip", "J", v.ip);
	SET(Long, "dev_mask", "J", v.mask);
	SET(Long, "dev_gateway", "J", v.gateway);
	call(e, o, "notifyOnRead", "()V");
	return 0;
}


FN(jlong, RFReaderNetParams, QUADANOSetReaderParams)(JNIEnv *e, jobject o)
{
	jlong id = GET(Long, "dev_id", "J"), ip = GET(Long, "dev_ip", "J"), mask = GET(Long, "dev_mask", "J"), gateway = GET(Long, "dev_gateway", "J");
	jbyteArray mac = GET(Object, "dev_mac", "[B");
	jbyte m[8] = {0};
	if(mac)
		(*e)->GetByteArrayRegion(e, mac, 0, 8, m);
	pthread_mutex_lock(&mu);
	struct reader *r = reader(id);
	if(r)
	{
		r->ip = ip;
		r->mask = mask;
		r->gateway = gateway;
		if(mac)
			memcpy(r->mac, m, sizeof m);
	}
	pthread_mutex_unlock(&mu);
	return confirm(e, o, "notifyOnWrite", id, r != NULL);
}


FN(jlong, RFReaderPortParams, QUADANOGetReaderParams)(JNIEnv *e, jobject o, jlong dev_id, jlong port_num)
{
	struct reader v;
	struct port p = {port_num}, *q;
	if(copy(dev_id, &v))
		return 1;
	if((q = find_port(&v, port_num)))
		p = *q;
	SET(Long, "dev_id", "J", v.id);
	SET(Long, "dev_port_num", "J", p.num);
	SET(Long, "dev_dst_ip", "J", p.dst_ip);
	SET(Int, "dev_src_port", "I", p.src);
	SET(Int, "dev_dst_port", "I", p.dst);
	SET(Short, "dev_port_mode", "S", p.mode);
	SET(Short, "dev_port_en", "S", p.en);
	call(e, o, "notifyOnRead", "()V");
	return 0;
}


FN(jlong, RFReaderPortParams, QUADANOSetReaderParams)(JNIEnv *e, jobject o)
{
	jlong id = GET(Long, "dev_id", "J");
	struct port p = {GET(Long, "dev_port_num", "J"), GET(Long, "dev_dst_ip", "J"), GET(Int, "dev_src_port", "I"), GET(Int, "dev_dst_port", "I"),
		GET(Short, "dev_port_mode", "S"), GET(Short, "dev_port_en", "S")}, *q = NULL;
	pthread_mutex_lock(&mu);
	struct reader *r = reader(id);
	if(r && !(q = find_port(r, p.num)) && r->nport < 16)
		q = &r->port[r->nport++];
	if(q)
		*q = p;
	pthread_mutex_unlock(&mu);
	return confirm(e, o, "notifyOnWrite", id, q != NULL);
}


/* A reader's clock counts on from the value last set, or from 0 at its registration. */
FN(jlong, RFReaderClockParams, QUADANOSyncClock)(JNIEnv *e, jobject o, jlong dev_id, jlong dev_clock)
{
	pthread_mutex_lock(&mu);
	struct reader *r = reader(dev_id);
	if(r)
	{
		r->clock = dev_clock;
		r->clock_at = time(NULL);
	}
	pthread_mutex_unlock(&mu);
	return confirm(e, o, "notifyOnSync", dev_id, r != NULL);
}


FN(jlong, RFReaderClockParams, QUADANOGetClock)(JNIEnv *e, jobject o, jlong dev_id)
{
	struct reader v;
	if(copy(dev_id, &v))
		return 1;
	call(e, o, "notityOnObain", "(JJ)V", dev_id, v.clock + (jlong)(time(NULL) - v.clock_at));
	return 0;
}


FN(jlong, RFReaderBufferManager, QUADANOEraseBuffer)(JNIEnv *e, jobject o, jlong dev_id)
{
	struct reader v;
	return confirm(e, o, "notifyOnErase", dev_id, !copy(dev_id, &v));
}


FN(jlong, RFReaderResettingManager, QUADANORebootReader)(JNIEnv *e, jobject o, jlong dev_id)
{
	struct reader v;
	return confirm(e, o, "notifyOnReboot", dev_id, !copy(dev_id, &v));
}


FN(jlong, RFReaderResettingManager, QUADANORecoverReader)(JNIEnv *e, jobject o, jlong dev_id)
{
	pthread_mutex_lock(&mu);
	struct reader *r = reader(dev_id);
	if(r)
		defaults(r);
	pthread_mutex_unlock(&mu);
	return confirm(e, o, "notifyOnRecover", dev_id, r != NULL);
}


/* Handset power of models 1 to 5: 1 on, -1 off, 0 before either. */
static jlong switch_power(jint ver, jlong status)
{
	if(ver < 1 || ver > 5)
		return 1;
	power[ver] = status;
	return 0;
}


FN(jlong, RFAndroidPowerManager, QUADANOPowerOn)(JNIEnv *e, jobject o, jint ver)
{
	return switch_power(ver, 1);
}


FN(jlong, RFAndroidPowerManager, QUADANOPowerOff)(JNIEnv *e, jobject o, jint ver)
{
	return switch_power(ver, -1);
}


FN(jlong, RFAndroidPowerManager, QUADANOGetPowerStatus)(JNIEnv *e, jobject o, jint ver)
{
	return ver >= 1 && ver <= 5 ? power[ver] : 0;
}
